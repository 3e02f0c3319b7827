/*
 * Keeps at most one ModeListener and forwards mode-change and stop notifications to it. Setting a
 * listener replaces any previous one, and while none is set the notify methods do nothing.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.ble.BluetoothMode

/**
 * Holds the [ModeListener] that receives BLE mode transitions.
 */
open class ModeListenerHolder {

    private var listener: ModeListener? = null

    fun setListener(listener: ModeListener) {
        this.listener = listener
    }

    fun clearListener() {
        this.listener = null
    }

    fun notifyModes(currentMode: BluetoothMode, desiredMode: BluetoothMode) {
        // Notifications made before setListener or after clearListener are dropped without error.
        listener?.onModeChanged(currentMode, desiredMode)
    }

    fun notifyStopped() {
        listener?.onStopped()
    }

    /** Receives BLE mode-transition callbacks. */
    interface ModeListener {
        fun onModeChanged(currentMode: BluetoothMode, desiredMode: BluetoothMode)
        fun onStopped()
    }
}
