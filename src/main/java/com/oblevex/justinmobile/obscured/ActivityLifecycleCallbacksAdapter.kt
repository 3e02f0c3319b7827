package com.oblevex.justinmobile.obscured

import android.app.Activity
import android.os.Bundle

/**
 * [ActivityLifecycleCallbacksCompat] that does nothing; override the callbacks needed.
 */
abstract class ActivityLifecycleCallbacksAdapter : ActivityLifecycleCallbacksCompat {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
