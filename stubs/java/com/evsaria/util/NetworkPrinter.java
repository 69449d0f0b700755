// Stand-in for the maker's network receipt-printer library (com.evsaria.util.NetworkPrinter).
// Raw ESC/POS over TCP port 9100, text in GB2312. It connects on the first write (3 s timeout);
// I/O errors are logged and the rest of that job is dropped (callers catch nothing).
package com.evsaria.util;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

public class NetworkPrinter {
    private static final int PORT = 9100;
    private static final int TIMEOUT_MS = 3000;
    private static final Charset GB2312 = Charset.forName("GB2312");

    private final String ip;
    private Socket socket;
    private OutputStream out;
    private boolean failed;

    public NetworkPrinter(String ip) {
        this.ip = ip;
    }

    public void println(String text) {
        write(text.getBytes(GB2312), new byte[]{0x0A});
    }

    /** size is a character multiplier (1 = normal, up to 8). */
    public void println(String text, int size, boolean bold, TextAlign align) {
        int n = Math.max(1, Math.min(8, size)) - 1;
        write(new byte[]{0x1B, 0x61, (byte) align.ordinal(),
                        0x1D, 0x21, (byte) ((n << 4) | n),
                        0x1B, 0x45, (byte) (bold ? 1 : 0)},
                text.getBytes(GB2312),
                new byte[]{0x0A, 0x1B, 0x61, 0, 0x1D, 0x21, 0, 0x1B, 0x45, 0});
    }

    /** Cuts the paper (GS V 1) and closes the connection; the next println starts a new job. */
    public void close() {
        if (out != null) {
            write(new byte[]{0x1D, 0x56, 0x01});
        }
        disconnect();
        failed = false;
    }

    private void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.w("NetworkPrinter", ip + ": " + e.getMessage());
        }
        socket = null;
        out = null;
    }

    private void write(byte[]... parts) {
        if (failed) {
            return;
        }
        try {
            if (out == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(ip, PORT), TIMEOUT_MS);
                socket.setSoTimeout(TIMEOUT_MS);
                out = socket.getOutputStream();
            }
            for (byte[] p : parts) {
                out.write(p);
            }
            out.flush();
        } catch (IOException | IllegalArgumentException e) {
            Log.w("NetworkPrinter", ip + ":" + PORT + " " + e.getMessage());
            failed = true;
            disconnect();
        }
    }
}
