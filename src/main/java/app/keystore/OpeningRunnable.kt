/*
 * When run, builds an open-reader action from the held reader and opening type and applies it to
 * the held store.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

class OpeningRunnable(
    @JvmField val store: StoredValue,
    @JvmField val reader: Reader,
    @JvmField val type: OpeningType
) : Runnable {
    override fun run() {
        StoredValue.applyOpeningAction(store, OpeningTriggerAction.openReader(reader, type))
    }
}
