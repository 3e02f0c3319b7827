package com.brivono.fs.trframework;

import android.os.AsyncTask;

/**
 * Runs a request off the main thread (with retries) and delivers its response to the callback.
 */
final class HttpClient
{
    private HttpClient()
    {
    }

    static void execute(RequestConfig request, ResultCallback callback)
    {
        new RetryingRequestTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
}
