/*
 * Fans out Android activity lifecycle events to any number of listeners through one shared
 * instance. Listeners are added and removed while holding a lock on the listener list itself. Each
 * event method takes a copied array of the listeners under that lock and then calls them outside
 * it, so a listener may register or unregister listeners during dispatch without disturbing the
 * loop in progress.
 */
package com.oblevex.justinmobile.obscured

import android.app.Activity
import android.os.Bundle

/**
 * Useful class to let multiple objects to access to the activity lifecycle
 */
class ActivityLifecycleDispatcher private constructor() : ActivityLifecycleCallbacksCompat {
    companion object {
        /**
         * Created eagerly when the companion is initialised; the private constructor stops callers
         * from making a second instance.
         */
        private val instance = ActivityLifecycleDispatcher()

        /**
         * JvmStatic lets Java callers use ActivityLifecycleDispatcher.getInstance() without going
         * through Companion.
         */
        @JvmStatic
        fun getInstance(): ActivityLifecycleDispatcher {
            return instance
        }
    }

    /**
     * Also serves as the lock monitor. Dispatch follows registration order, and nothing stops
     * duplicates: a listener added twice is called twice per event, and one removeCallback drops
     * only one copy.
     */
    private val callbacks: MutableList<ActivityLifecycleCallbacksCompat> = mutableListOf()

    fun addCallback(callback: ActivityLifecycleCallbacksCompat) {
        synchronized(lock = callbacks, block = {
            callbacks.add(callback)
        })
    }

    fun removeCallback(callback: ActivityLifecycleCallbacksCompat) {
        synchronized(lock = callbacks, block = {
            callbacks.remove(callback)
        })
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The snapshot is taken once per event, so a listener added inside this loop is not called
        // until the next event.
        snapshotCallbacks()?.forEach {
            (it as? ActivityLifecycleCallbacksCompat)?.onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        snapshotCallbacks()?.forEach {
            (it as? ActivityLifecycleCallbacksCompat)?.onActivityDestroyed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        snapshotCallbacks()?.forEach {
            (it as? ActivityLifecycleCallbacksCompat)?.onActivityPaused(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        snapshotCallbacks()?.forEach {
            (it as? ActivityLifecycleCallbacksCompat)?.onActivityResumed(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        snapshotCallbacks()?.forEach {
            (it as? ActivityLifecycleCallbacksCompat)?.onActivitySaveInstanceState(
                activity,
                outState,
            )
        }
    }

    override fun onActivityStarted(activity: Activity) {
        snapshotCallbacks()?.forEach {
            (it as? ActivityLifecycleCallbacksCompat)?.onActivityStarted(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        snapshotCallbacks()?.forEach {
            (it as ActivityLifecycleCallbacksCompat).onActivityStopped(activity)
        }
    }

    /**
     * Returns null rather than an empty array when nothing is registered, so callers skip the loop
     * through ?.forEach. With two listeners registered, it returns a two-element copy that later
     * add or remove calls cannot change.
     */
    private fun snapshotCallbacks(): Array<Any?>? {
        synchronized(lock = callbacks) {
            if (callbacks.size > 0) {
                // Only create the snapshot if there are registered callbacks
                return callbacks.toTypedArray<Any?>() // Create a copy of registered callbacks
            }
            return null
        }
    }
}
