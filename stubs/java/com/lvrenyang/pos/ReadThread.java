// Stand-in for the lvrenyang SDK's serial reader thread (com.lvrenyang.pos.ReadThread).
// No hardware: no bytes come "from the printer", so read() waits its timeout and returns 0.
package com.lvrenyang.pos;

import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;

public class ReadThread extends Thread {
    private static final ArrayDeque<Byte> buffer = new ArrayDeque<>();

    private final Pos pos;
    private final CountDownLatch loopReady = new CountDownLatch(1);
    private volatile boolean running = true;

    public ReadThread(Pos pos) {
        this.pos = pos;
    }

    @Override
    public void run() {
        loopReady.countDown();
        synchronized (buffer) {
            while (running) {
                try {
                    buffer.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void waitforloopready() {
        try {
            loopReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void startread() {
    }

    public void pauseread() {
    }

    public void clear() {
        synchronized (buffer) {
            buffer.clear();
        }
    }

    public void quit() {
        synchronized (buffer) {
            running = false;
            buffer.notifyAll();
        }
    }

    /** Waits up to timeout ms for count bytes and returns how many were copied (0 if none came). */
    public int read(byte[] data, int offset, int count, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (buffer) {
            long left;
            while (buffer.size() < count && running && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    buffer.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            int n = 0;
            while (n < count && !buffer.isEmpty()) {
                data[offset + n++] = buffer.poll();
            }
            return n;
        }
    }
}
