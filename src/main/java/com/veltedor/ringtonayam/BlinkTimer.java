/*
 * Repeats a Runnable on the main looper every 500 ms until stopped.
 */
package com.veltedor.ringtonayam;

import android.os.Handler;
import android.os.Looper;

/** Runs tick on the main thread every half second between start() and stop(). */
public class BlinkTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            // Each run schedules the next one, and stop breaks the chain by removing the pending
            // run.
            handler.postDelayed(this, 500);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first means a second start restarts the loop instead of running two.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
