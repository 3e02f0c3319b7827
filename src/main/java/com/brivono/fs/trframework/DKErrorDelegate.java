package com.brivono.fs.trframework;

/**
 * Completion of a module session operation.
 */
public interface DKErrorDelegate
{
    void onComplete(TRError error);

    static void safeNotifyOnMainThread(final DKErrorDelegate delegate, final TRError error)
    {
        if (delegate != null)
        {
            try
            {
                MainThreadExecutor.runOnMainThread(() -> delegate.onComplete(error));
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
