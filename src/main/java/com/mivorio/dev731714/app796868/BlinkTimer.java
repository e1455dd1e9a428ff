package com.mivorio.dev731714.app796868;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread between start() and stop(); the screens blink their
 * elapsed time with it while a track is paused.
 */
public class BlinkTimer
{
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public final void run()
            {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start()
    {
        if (running)
            return;
        running = true;
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
