package app.keystore

import com.assaabloy.mobilekeys.api.ble.SessionState

/** How the GATT client connects to a reader: the connection parameters and who hears about the connection. */
interface ConnectionPolicy : BleConnectionParameters {
    /** Hears about the state of a GATT connection. */
    interface Listener {
        fun onSessionStateChanged(state: SessionState)
    }
}
