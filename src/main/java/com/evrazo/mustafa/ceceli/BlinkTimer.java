/*
 * Repeats an action on the main thread every 500 ms while the running flag is set; reset clears
 * the flag and drops the pending tick.
 */
package com.evrazo.mustafa.ceceli;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread once started, until reset.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable tick;
    boolean running;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    // Each tick schedules the next, so the chain ends once running is false.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void reset() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
