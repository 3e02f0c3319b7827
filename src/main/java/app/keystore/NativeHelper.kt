package app.keystore

import android.content.Intent

/** Measures how long the steps started by intents take. */
interface NativeHelper {
    fun stampIntent(name: String, intent: Intent)

    fun reportElapsed(name: String)

    fun reportFromIntent(name: String, intent: Intent?)
}
