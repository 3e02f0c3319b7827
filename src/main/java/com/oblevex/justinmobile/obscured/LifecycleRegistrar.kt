/*
 * Wraps an ActivityLifecycleCallbacksCompat in a new ActivityLifecycleForwarder on each call and
 * registers it with, or unregisters it from, the application's activity lifecycle callbacks.
 */
package com.oblevex.justinmobile.obscured

import android.app.Application

object LifecycleRegistrar {

    fun register(application: Application, callback: ActivityLifecycleCallbacksCompat) {
        val forwarder = ActivityLifecycleForwarder(callback)
        application.registerActivityLifecycleCallbacks(forwarder)
    }

    fun unregister(application: Application, callback: ActivityLifecycleCallbacksCompat) {
        val forwarder =
            ActivityLifecycleForwarder(callback)
        application.unregisterActivityLifecycleCallbacks(forwarder)
    }
}
