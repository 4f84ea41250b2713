/*
 * Calls a task on the main thread once at start() and then every 500 ms. It does this by posting a
 * runnable that reposts itself, until stop() removes the pending post.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task now and then every 500 ms on the main thread until stopped.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next run is posted only after the task returns, so each 500 ms gap is counted
            // from the end of the previous run.
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * A second start restarts the cycle instead of adding one.
     */
    public void start() {
        // Removing the pending tick first means at most one tick is ever queued for this handler.
        handler.removeCallbacks(tick);
        tick.run();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
