/*
 * Runs a function in an AsyncTask off the main thread and then, on the UI thread, passes a
 * non-null result to onSuccess or any caught exception to onError; runAsync uses the shared thread
 * pool.
 */
package app.keystore

import android.os.AsyncTask
import java.util.concurrent.Executor

fun <T> createAsyncTask(function: () -> T?, onError: (Throwable?) -> Unit, onSuccess: (T) -> Unit) = object : AsyncTask<Void?, Void?, T?>() {

    private var error: Throwable? = null

    override fun doInBackground(vararg params: Void?) = try {
        function()
    } catch (error: Throwable) {
        this.error = error
        null
    }

    // A null result with no exception still goes to onError, with null as the argument.
    override fun onPostExecute(result: T?) = when {
        result != null -> onSuccess(result)
        else -> onError(error)
    }
}

fun <T> executeAsync(executor: Executor, function: () -> T?, onError: (Throwable?) -> Unit, onSuccess: (T) -> Unit) = createAsyncTask(function, onError, onSuccess)
        .executeOnExecutor(executor)

fun <T> runAsync(function: () -> T?, onError: (Throwable?) -> Unit, onSuccess: (T) -> Unit) = executeAsync(AsyncTask.THREAD_POOL_EXECUTOR, function, onError, onSuccess)
