package com.brivono.fs.trframework;

/**
 * Completion of an operation that returns a string.
 */
public interface DKErrorStringDelegate
{
    void onComplete(TRError error, String value);

    static void safeNotifyOnMainThread(final DKErrorStringDelegate delegate, final TRError error, final String value)
    {
        if (delegate != null)
        {
            try
            {
                MainThreadExecutor.runOnMainThread(() -> delegate.onComplete(error, value));
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
