package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * A named timer on the main looper. Starting a timer cancels the running one of the same name.
 */
class UUTimer
{
    interface TimerDelegate
    {
        void onTimer(UUTimer timer, Object userInfo);
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final HashMap<String, UUTimer> active = new HashMap<>();

    private final String timerId;
    private final long interval;
    private final boolean repeat;
    private final Object userInfo;
    private final TimerDelegate delegate;
    private final Runnable tick = this::fire;

    UUTimer(String timerId, long interval, boolean repeat, Object userInfo, TimerDelegate delegate)
    {
        this.timerId = timerId;
        this.interval = interval;
        this.repeat = repeat;
        this.userInfo = userInfo;
        this.delegate = delegate;
    }

    /** Starts the timer. */
    void start()
    {
        cancelTimer(timerId);
        synchronized (active)
        {
            active.put(timerId, this);
        }
        handler.postDelayed(tick, interval);
    }

    private void fire()
    {
        synchronized (active)
        {
            if (active.get(timerId) != this)
            {
                return;
            }
            if (!repeat)
            {
                active.remove(timerId);
            }
        }
        if (repeat)
        {
            handler.postDelayed(tick, interval);
        }
        if (delegate != null)
        {
            delegate.onTimer(this, userInfo);
        }
    }

    /** Starts a one-shot timer. */
    static void startTimer(String timerId, long delay, Object userInfo, TimerDelegate delegate)
    {
        new UUTimer(timerId, delay, false, userInfo, delegate).start();
    }

    /** Cancels the timer of that name. */
    static void cancelTimer(String timerId)
    {
        UUTimer timer;
        synchronized (active)
        {
            timer = active.remove(timerId);
        }
        if (timer != null)
        {
            handler.removeCallbacks(timer.tick);
        }
    }
}
