package com.mivorio.dev130378.app157209;

import android.os.Handler;
import android.os.Looper;

/*
    Runs a task every half second on the main thread from start() until stop(): the screens blink
    the elapsed time with it while playback is paused.
 */
public class BlinkTimer {
    private static final long BLINK_INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing the tick first keeps a single chain, so calling start twice does not double the
        // rate. The first tick comes after half a second, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
