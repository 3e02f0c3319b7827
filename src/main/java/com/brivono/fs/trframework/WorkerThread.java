package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

/**
 * Provides support for doing work on a background thread.
 */
class WorkerThread extends HandlerThread {

    private static String logTag = "com.brivono.fs.trframework.s1";

    private Handler handler;

    /**
     * Initializes a new instance with the given thread name.
     *
     * @param name The thread's friendly name.
     */
    public WorkerThread(String name) {
        super(name);

        // The thread must be started before getLooper. getLooper returns null for an unstarted
        // thread and otherwise waits until the looper is ready.
        this.start();

        // Get the handler instance.
        Looper loop = getLooper();

        // The handler stays null only if no looper was obtained; every method checks for this.
        if (loop != null) {
            handler = new Handler(loop);
        }
    }

    /**
     * Posts a runnable object to the handler.
     *
     * @param runnable The runnable object to post to the handler.
     */
    public void post(Runnable runnable) {

        if (handler != null) {
            // A missing handler drops the runnable silently, unlike cancel and postDelayed, which
            // log.
            handler.post(runnable);
        }
    }

    /**
     * Removes pending posts of a runnable object from the handler.
     *
     * @param runnable The runnable object to remove from the handler.
     */
    public void cancel(Runnable runnable) {

        if (handler != null) {
            handler.removeCallbacks(runnable);
        } else {
            Log.d(logTag, "Handler is null! unable to remove runnable!");
        }
    }

    /**
     * Posts a runnable object to the handler with a delay.
     *
     * @param runnable The runnable object to post to the handler.
     * @param delay The delay before the runnable executes.
     */
    public void postDelayed(Runnable runnable, long delay) {

        if (handler != null) {
            // The delay is in milliseconds, as for Handler.postDelayed.
            handler.postDelayed(runnable, delay);
        } else {
            Log.d(logTag, "Handler is null! unable to post!");
        }
    }
}
