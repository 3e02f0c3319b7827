/*
 * Adapts platform activity lifecycle callbacks to an ActivityLifecycleCallbacksCompat: each of the
 * seven overrides passes its activity and any bundle unchanged to the same-named method of
 * mCallback, so the wrapped callback sees every event the Application delivers once this object is
 * registered.
 */
package com.oblevex.justinmobile.obscured

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Bridges [Application.ActivityLifecycleCallbacks] to [ActivityLifecycleCallbacksCompat].
 */
internal class ActivityLifecycleForwarder(
    private val mCallback: ActivityLifecycleCallbacksCompat
) : Application.ActivityLifecycleCallbacks {

    /**
     * savedInstanceState is null on a first creation and is forwarded as is, so mCallback must
     * accept null.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        mCallback.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        mCallback.onActivityDestroyed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        mCallback.onActivityPaused(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        mCallback.onActivityResumed(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        mCallback.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        mCallback.onActivityStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        mCallback.onActivityStopped(activity)
    }
}
