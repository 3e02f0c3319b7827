/*
 * Decides whether a reader opening goes over BLE or is handed to the network path. The checks run
 * in a fixed order: first a BLE-only trigger, then network availability together with reader
 * support, then the trigger's optional network condition. Only when all of them pass does it run
 * the open-network action.
 */
package app.keystore

import android.content.Context

import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.internal.DoNotOpenNetworkAction
import com.assaabloy.mobilekeys.api.ble.internal.DoOpenNetworkAction

import kotlin.jvm.JvmStatic

object OpeningRouter {
    // Returns true when the opening should go on over BLE.
    @JvmStatic
    fun route(
        context: Context?,
        trigger: OpeningTrigger,
        type: OpeningType,
        reader: Reader,
        doOpenNetworkAction: DoOpenNetworkAction,
        doNotOpenNetworkAction: DoNotOpenNetworkAction?
    ): Boolean {
        if (trigger.connectionMode == OpeningTrigger.ConnectionMode.BLE_ONLY) return true

        // A null context skips the availability check and counts as having network.
        val hasNetwork = context == null || NetworkTriggerHelper.isNetworkAvailable(context)
        val readerReady = reader.isNetworkSupported && hasNetwork
        // NETWORK_ONLY has no BLE route, so it runs the optional do-not-open action and stops;
        // other modes continue over BLE.
        if (!readerReady) {
            if (trigger.connectionMode == OpeningTrigger.ConnectionMode.NETWORK_ONLY) {
                doNotOpenNetworkAction?.run()
                return false
            }
            return true
        }

        // A trigger with no network condition passes this check.
        if (trigger.networkCondition != null && !trigger.networkCondition.shoudlUseNetwork(reader)) {
            if (trigger.connectionMode == OpeningTrigger.ConnectionMode.NETWORK_ONLY) {
                doNotOpenNetworkAction?.run()
                return false
            }
            return true
        }

        // A NETWORK_ONLY trigger always passes false here, even when the trigger itself asks to
        // fall back.
        val fallback = trigger.failedNetworkShouldFallbackToBle() &&
            trigger.connectionMode != OpeningTrigger.ConnectionMode.NETWORK_ONLY
        doOpenNetworkAction.run(reader, type, fallback)
        return false
    }
}
