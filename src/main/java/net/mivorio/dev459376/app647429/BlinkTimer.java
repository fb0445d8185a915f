package net.mivorio.dev459376.app647429;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delayMillis while running is set. The owner posts task to start it, sets
 * running, and removes task from handler and clears running to stop it.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delayMillis = 500L;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
