/*
 * Wraps an Android Handler as a task queue that can be stopped once and never restarted. Each
 * scheduling method checks the stopped flag first, then hands the runnable to the handler, and
 * turns any exception into a false result. The public handler field has to be set before any call,
 * because every method uses it. stopWith sets the flag, clears all pending work, can post one
 * final runnable and then calls the onStop hook that subclasses may override.
 */
package app.keystore;

import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HandlerTaskQueue implements BleDeviceHandle {
    private static final String LOG_TAG = StringDecoder2.decodeText("", (char) (CharKeySourceD.getKeyD() ^ 0x478fadb4), (char) (CharKeySourceC.getKeyC() ^ 0xc160dc99));
    private static final Logger log = LoggerFactory.getLogger(TaskQueue.class);
    public Handler handler;
    private boolean stopped = false;

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean runOrPostAtFront(Runnable runnable) {
        try {
            if (!this.stopped) {
                // On the looper's own thread the task runs inline and finishes before this method
                // returns. From any other thread it is queued ahead of all pending work.
                if (isOnLooperThread()) {
                    runnable.run();
                } else {
                    this.handler.postAtFrontOfQueue(runnable);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean stop() {
        return stopWith(null);
    }

    @Override
    public boolean isStopped() {
        return this.stopped;
    }

    @Override
    public boolean stopWith(Runnable runnable) {
        try {
            if (!this.stopped) {
                this.stopped = true;
                // Passing null removes every pending callback and message, so the final runnable
                // posted below is the only work left.
                this.handler.removeCallbacksAndMessages(null);
                if (runnable != null) {
                    // This posts straight to the handler rather than through post(), which would
                    // refuse the runnable now that stopped is true.
                    this.handler.post(runnable);
                }
                onStop();
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean post(Runnable runnable) {
        try {
            if (!this.stopped) {
                this.handler.post(runnable);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean postDelayed(Runnable runnable, long j) {
        try {
            if (!this.stopped) {
                this.handler.postDelayed(runnable, j);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isOnLooperThread() {
        return Thread.currentThread().equals(this.handler.getLooper().getThread());
    }

    @Override
    public boolean replaceDelayed(Runnable runnable, long j) {
        // The non-short-circuit & always runs both calls. The result is true only if both the
        // cancel and the new delayed post succeed.
        return cancel(runnable) & postDelayed(runnable, j);
    }

    public void onStop() {
    }

    @Override
    public boolean cancel(Runnable runnable) {
        try {
            if (!this.stopped) {
                this.handler.removeCallbacks(runnable);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean replace(Runnable runnable) {
        return cancel(runnable) & runOrPostAtFront(runnable);
    }

    @Override
    public boolean replaceAtFront(Runnable runnable) {
        // Behaves exactly like replace.
        return cancel(runnable) & runOrPostAtFront(runnable);
    }
}
