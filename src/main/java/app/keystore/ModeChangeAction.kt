package app.keystore

import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import java.util.concurrent.Semaphore

/**
 * Applies a BLE mode change to a reader controller, or signals a semaphore once the change is done.
 */
class ModeChangeAction private constructor(
    private val controller: ReaderController?,
    private val semaphore: Semaphore?
) : ModeListenerHolder.ModeListener {
    constructor(controller: ReaderController) : this(controller, null)

    constructor(semaphore: Semaphore) : this(null, semaphore)

    override fun onModeChanged(currentMode: BluetoothMode, desiredMode: BluetoothMode) {
        controller?.onModeChanged(currentMode, desiredMode)
        semaphore?.release()
    }

    override fun onStopped() {
        controller?.onStopped()
        semaphore?.release()
    }
}
