package com.oblevex.justinmobile.sdk.hce

import android.app.Activity
import android.content.Context
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import kotlin.jvm.JvmStatic

/**
 * This class allows the management of the JustinMobile SDK in the HCE technology in read/write using a [DigitalKey] representation in memory.
 */
class JustinHceAdvanced(
    digitalKeyRetriever: IJustinHceDigitalKeyRetriever,
    resultWithDigitalKeyUpdatedCallback: IJustinHceResultBaseCallbacks,
) : JustinHceBase() {

    init {
        setUserApi(digitalKeyRetriever, resultWithDigitalKeyUpdatedCallback)
        // Set after the callbacks are registered. True selects read/write handling of the
        // DigitalKey in memory, unlike JustinHce, which sets false.
        isDigitalKeyInRWMode = true
    }

    /**
     * These static members forward to JustinHceBase just as JustinHce does. Only the callback type
     * required by initialize differs.
     */
    companion object {
        /**
         * Disables the JustinMobile HCE service.
         */
        @JvmStatic
        @JvmName("disable")
        fun disable() = JustinHceBase.disable()

        /**
         * Enables JustinMobile HCE service.
         */
        @JvmStatic
        @JvmName("enable")
        fun enable() = JustinHceBase.enable()

        /**
         * Initialize the component responsible for HCE transactions of the SDK.
         * @param context Application context.
         * @param digitalKeyRetriever mandatory callback to implement by the client application.
         * @param resultWithDigitalKeyUpdatedCallback mandatory callback to implement by the client application.
         * @param isUnlockRequired flag used to determine if it is necessary to unlock a lock or not.
         * @throws JustinException When the HCE permissions are disabled.
         */
        @JvmStatic
        @JvmName("initialize")
        @Throws(JustinException::class)
        fun initialize(
            context: Context,
            digitalKeyRetriever: IJustinHceDigitalKeyRetriever,
            resultWithDigitalKeyUpdatedCallback: IJustinHceResultWithDigitalKeyUpdatedCallbacks,
            isUnlockRequired: Boolean,
        ) = JustinHceBase.run {
            // Checked first, so when permissions are disabled the JustinException is thrown before
            // createOrUpdateInstance runs.
            checkHCEPermissions(context)
            // The result callback must implement onDigitalKeyUpdated, a narrower type than the
            // IJustinHceResultBaseCallbacks the constructor accepts.
            createOrUpdateInstance(digitalKeyRetriever, resultWithDigitalKeyUpdatedCallback, isUnlockRequired)
        }

        /**
         * Returns true when the HCE needs to open the lock (unlocking mode). False if it is only to update the key (update key in lock mode).
         */
        @JvmStatic
        var isUnlockRequired: Boolean
            get() = JustinHceBase.isUnlockRequired
            set(value) {
                // Shared with JustinHce through JustinHceBase, so either class's setter changes
                // what both report.
                JustinHceBase.isUnlockRequired = value
            }

        /**
         * Set the preferred NFC service to our SDK.
         * If not set, and another app uses NFC payment it shows us a UI to set the preferred service.
         * @param activity Activity
         * @param cls current justin hce advanced service
         */
        @JvmStatic
        @JvmName("setPreferredService")
        fun setPreferredService(activity: Activity, cls: Class<out JustinHceService> = JustinHceService::class.java) = JustinHceBase.setPreferredService(activity, cls)
    }
}
