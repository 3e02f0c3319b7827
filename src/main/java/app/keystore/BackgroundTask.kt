/*
 * Runs the given action on a background thread and produces no result.
 */
package app.keystore

import android.os.AsyncTask

class BackgroundTask(val action: () -> Unit) : AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg params: Void?) = null
            .also { action() }
}
