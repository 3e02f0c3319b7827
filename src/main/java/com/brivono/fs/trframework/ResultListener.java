package com.brivono.fs.trframework;

/**
 * Receives the result code of a session step (0 = success).
 */
interface ResultListener
{
    void onResult(int result);

    static void notifyResult(ResultListener listener, int result)
    {
        if (listener != null)
        {
            listener.onResult(result);
        }
    }
}
