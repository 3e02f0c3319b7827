package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs callbacks on the main thread.
 */
final class MainThreadExecutor
{
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadExecutor()
    {
    }

    static void post(Runnable runnable)
    {
        handler.post(runnable);
    }

    static void runOnMainThread(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            handler.post(runnable);
        }
    }
}
