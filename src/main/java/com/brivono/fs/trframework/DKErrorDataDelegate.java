package com.brivono.fs.trframework;

/**
 * Completion of a module session operation that returns data.
 */
public interface DKErrorDataDelegate
{
    void onComplete(TRError error, byte[] data);

    static void safeNotifyOnMainThread(final DKErrorDataDelegate delegate, final TRError error, final byte[] data)
    {
        if (delegate != null)
        {
            try
            {
                MainThreadExecutor.runOnMainThread(() -> delegate.onComplete(error, data));
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
