/*
 * Holds one process-wide HCE handler. On first configuration it is created as JustinHceAdvanced
 * when the result callback also implements IJustinHceResultWithDigitalKeyUpdatedCallbacks, and as
 * JustinHce otherwise; later calls only rebind it to new user objects. The companion getters
 * expose the instance's internal retriever and callback adapters, which forward to the user's
 * retriever and callbacks. enable and disable flip the HCE backend flag in BackendStateHolder.
 * setPreferredService adds lifecycle hooks that make a service preferred while an activity is
 * resumed.
 */
package com.oblevex.justinmobile.sdk.hce

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation

import com.oblevex.justinmobile.obscured.ActivityLifecycleCallbacksAdapter
import com.oblevex.justinmobile.obscured.Backend
import com.oblevex.justinmobile.obscured.BackendStateHolder
import com.oblevex.justinmobile.obscured.DigitalKeyCallback
import com.oblevex.justinmobile.obscured.DigitalKeyStore
import com.oblevex.justinmobile.obscured.InternalDigitalKeyRetriever
import com.oblevex.justinmobile.obscured.JustinCallback
import com.oblevex.justinmobile.obscured.LifecycleRegistrar
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

abstract class JustinHceBase {

    /**
     * Adapters read by the companion's keyRetriever and resultCallback getters; they stay null
     * until setUserApi assigns them.
     */
    private var mInternalKeyRetriever: InternalDigitalKeyRetriever? = null
    private var mInternalResultCallback: JustinCallback? = null

    /**
     * User-supplied objects that the adapters forward to; each setUserApi call replaces both.
     */
    private var mKeyRetriever: IJustinHceDigitalKeyRetriever? = null
    private var mResultCallback: IJustinHceResultBaseCallbacks? = null

    companion object {
        /**
         * Volatile so that the unlocked null check in createOrUpdateInstance sees an instance
         * published by another thread.
         */
        @Volatile
        private var instance: JustinHceBase? = null

        /**
         * Starts as true and is overwritten on every createOrUpdateInstance call.
         */
        internal var isUnlockRequired: Boolean = true
        internal var isDigitalKeyInRWMode: Boolean = false
        private val logger: ILogger = LoggerFactory.getLogger(JustinHceBase::class.java)

        internal val keyRetriever: InternalDigitalKeyRetriever?
            get() = instance?.mInternalKeyRetriever
        internal val resultCallback: JustinCallback?
            get() = instance?.mInternalResultCallback

        @Throws(JustinException::class)
        internal fun checkHCEPermissions(context: Context) {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                // Code 503 is thrown when the device does not report the host card emulation
                // feature.
                throw JustinException(503)
            }
        }

        /**
         * Create and Set an instance of JustinHce or JustinHceAdvanced based on the type of IJustinHceResultBaseCallbacks given as parameter, or update it if already exists.
         * @param keyRetriever Custom method provided by the framework that will support the HCE service, to get requested key
         * @param isUnlockRequired User must unlock device's screen to use the HCE Service.
         */
        internal fun createOrUpdateInstance(
            keyRetriever: IJustinHceDigitalKeyRetriever,
            resultWithDigitalKeyUpdatedCallback: IJustinHceResultBaseCallbacks,
            isUnlockRequired: Boolean
        ) {
            // Double-checked locking: the outer check avoids the lock once an instance exists, and
            // the inner check stops two racing threads from both constructing one.
            if (instance == null) {
                synchronized(JustinHceBase::class.java) {
                    if (instance == null) {
                        // The handler's class is fixed here, for example JustinHceAdvanced for a
                        // callback that also implements the key-updated interface.
                        val hce = if (resultWithDigitalKeyUpdatedCallback is IJustinHceResultWithDigitalKeyUpdatedCallbacks)
                            JustinHceAdvanced(keyRetriever, resultWithDigitalKeyUpdatedCallback)
                        else
                            JustinHce(keyRetriever, resultWithDigitalKeyUpdatedCallback)
                        instance = hce
                    }
                }
            } else {
                // An existing instance keeps its class, so passing a different kind of callback
                // later swaps only the user objects, not JustinHce for JustinHceAdvanced.
                instance!!.setUserApi(keyRetriever, resultWithDigitalKeyUpdatedCallback)
            }
            // Runs on both branches, so the most recent call decides the unlock requirement.
            this.isUnlockRequired = isUnlockRequired
        }

        /**
         * When the HCE service is properly configured, it must be enabled to accept incoming communications through NFC.
         */
        internal fun enable() {
            BackendStateHolder.setRunning(Backend.HCE, true)
        }

        /**
         * When the HCE service is properly configured, it must be disabled to avoid accepting incoming communications through NFC.
         */
        internal fun disable() {
            BackendStateHolder.setRunning(Backend.HCE, false)
        }

        /**
         * User is required to set the current HCE activity that is prepared for handling NFC HCE related stuff as the preferred service.
        @param activity Your HCE-aware foreground activity
        @param cls Your HCE service class
         */
        internal fun setPreferredService(
            activity: Activity,
            cls: Class<out JustinHceService>
        ) {
            // The method returns without doing anything if there is no NFC adapter, no HCE
            // feature, no application, or if category OTHER does not allow a foreground
            // preference.
            val nfcAdapter = NfcAdapter.getDefaultAdapter(activity) ?: return
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) return

            val cardEmu = CardEmulation.getInstance(nfcAdapter)
            val hciEnabled = cardEmu.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_OTHER)
            val app = activity.application ?: return
            if (!hciEnabled) return

            // The hooks fire for every activity in the application, not only the one passed in;
            // errors are logged and not rethrown.
            val cb = object : ActivityLifecycleCallbacksAdapter() {
                override fun onActivityResumed(activity2: Activity) {
                    kotlin.runCatching {
                        logger.debug("setPreferredService onActivityResumed")
                        cardEmu.setPreferredService(activity2, ComponentName(activity2, cls))
                    }.onFailure { e ->
                        logger.error("setPreferredService error: ", e)
                    }
                }

                override fun onActivityPaused(activity3: Activity) {
                    kotlin.runCatching {
                        logger.debug("unsetPreferredService onActivityPaused")
                        cardEmu.unsetPreferredService(activity3)
                    }.onFailure { e ->
                        logger.error("unsetPreferredService error: ", e)
                    }
                }
            }

            LifecycleRegistrar.unregister(app, cb)
            LifecycleRegistrar.register(app, cb)
        }

        protected fun getInstance(): JustinHceBase? {
            return instance
        }

        protected fun setInstance(inst: JustinHceBase?) {
            instance = inst
        }
   }

    /**
     * Precondition: setUserApi must have set mKeyRetriever first, otherwise the !! throws
     * NullPointerException during retrieval.
     */
    private val internalDigitalKeyRetriever: InternalDigitalKeyRetriever = object: InternalDigitalKeyRetriever {

        override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
            return mKeyRetriever!!.retrieve(digitalKeyRetrieveParams)
        }
    }

    /**
     * Success and failure results are silently dropped while no user callback is set.
     */
    private val internalResultWithDigitalKeyUpdatedCallback: DigitalKeyCallback = object : DigitalKeyCallback {

        override fun onSuccess(justinResult: JustinResult) {
            mResultCallback?.onSuccess(justinResult)
        }

        override fun onFailure(ex: JustinException) {
            mResultCallback?.onFailure(ex)
        }

        override fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams) {
            // The key is stored in DigitalKeyStore and reported only for the advanced callback
            // kind; with plain callbacks the update is ignored entirely.
            if (mResultCallback is IJustinHceResultWithDigitalKeyUpdatedCallbacks) {
                DigitalKeyStore.store(newDigitalKey)
                (mResultCallback as IJustinHceResultWithDigitalKeyUpdatedCallbacks).onDigitalKeyUpdated(newDigitalKey, digitalKeyRetrieveParams);
            }
        }
    }

    /**
     * The adapters read mKeyRetriever and mResultCallback on each call, so rebinding affects later
     * calls without replacing the adapter objects.
     */
    internal fun setUserApi(keyRetriever: IJustinHceDigitalKeyRetriever, eventManager: IJustinHceResultBaseCallbacks) {
        mKeyRetriever = keyRetriever
        mResultCallback = eventManager

        mInternalKeyRetriever = internalDigitalKeyRetriever
        mInternalResultCallback = internalResultWithDigitalKeyUpdatedCallback
    }
}
