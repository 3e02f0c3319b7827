/*
 * Returns a fresh Android Handler, bound to the calling thread's Looper, on each call.
 */
package app.keystore

import android.os.Handler

object HandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        return Handler()
    }
}
