package com.evsaria.OrderingConsole.Utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every periodMs between start() and stop(); the first run comes
 * one period after start().
 */
public class Timer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int periodMs;
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, periodMs);
        }
    };

    public Timer(int periodMs, Runnable task) {
        this.periodMs = periodMs;
        this.task = task;
    }

    /** Starts, or restarts, the period. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, periodMs);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
