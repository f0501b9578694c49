/*
 * Schedules a self-reposting runnable on the main looper so the tick keeps firing until stop
 * removes it.
 */
package com.mivorio.dev405493.app925706;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class TitleBlinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeater;

    public TitleBlinker(final Runnable tick) {
        repeater = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Reposts after the tick, so a slow tick delays the next one rather than
                // overlapping.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first keeps a repeated start from running two chains; the first tick comes half
        // a second after start.
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    /** No tick runs after this returns. */
    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
