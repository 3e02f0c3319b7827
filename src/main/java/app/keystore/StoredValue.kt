package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction

/** The opening trigger action a controller holds until it runs it. */
class StoredValue {
    var action: OpeningTriggerAction? = null
        private set

    companion object {
        @JvmStatic
        fun applyOpeningAction(store: StoredValue, action: OpeningTriggerAction) {
            store.action = action
        }
    }
}
