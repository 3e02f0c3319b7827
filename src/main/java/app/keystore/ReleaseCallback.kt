/*
 * Releases one permit on the semaphore when invoked, ignoring the status and the service.
 */
package app.keystore

import android.bluetooth.BluetoothGattService
import java.util.concurrent.Semaphore

class ReleaseCallback(
    private val semaphore: Semaphore
) : (Int, BluetoothGattService) -> Unit {
    override fun invoke(status: Int, service: BluetoothGattService) {
        semaphore.release()
    }
}
