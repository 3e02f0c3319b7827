package app.keystore

import android.content.Context

/** Holds the application context that a controller works in, once it is known. */
class ContextProvider {
    var context: Context? = null
        private set

    fun attach(context: Context) {
        this.context = context.applicationContext
    }
}
