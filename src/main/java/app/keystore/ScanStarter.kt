/*
 * Runnable that rebuilds a BleReaderController's scanning state in one pass. It clears and
 * re-seeds the controller's fields and builds the connection manager and response handler. Then it
 * starts a GATT scan session and registers the state and Bluetooth receivers, storing each object
 * back through the controller's static setters.
 */
package app.keystore

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

internal class ScanStarter(private val manager: BleReaderController, private val appContext: Context, private val scanConfig: ScanConfiguration)
    : Runnable {
    override fun run() {
        BleReaderController.reset(manager)
        BleReaderController.attachContext(manager, appContext)
        BleReaderController.scanning(manager, false)
        BleReaderController.setScanConfiguration(manager, scanConfig)
        // The lock service UUIDs come from the global MobileKeysApi scan configuration, not from
        // the scanConfig argument.
        BleReaderController.setKeyList(manager, ReaderRegistryHolder(MobileKeysApi.getInstance().readerConnectionController.scanConfiguration.lockServiceCodeUuids().keys.toList()))
        BleReaderController.setConnectionManager(manager, BleConnectionManager.initReceiverRegistry(appContext, BleReaderController.getScanTarget(manager), BleReaderController.getKeyReader(manager), scanConfig, manager))
        // The !! throws NullPointerException if the controller holds no mobile keys object at this
        // point.
        BleReaderController.setResponseHandler(manager, ResponseWrapper(BleReaderController.getMobileKeys(manager)!!.responseHandler()))
        val readerSession = BleReaderController.newSessionBuilder(manager).createGattTask(BleReaderController.getScanTarget(manager), appContext, manager, BleReaderController.getKeyReader(manager))
        // Scanning starts before the session is stored and before either receiver is registered.
        readerSession.startScan()
        BleReaderController.setSession(manager, readerSession)
        val stateReceiver = StateReceiver(appContext, manager)
        stateReceiver.register()
        BleReaderController.setReceiver(manager, stateReceiver)
        val receiver = BluetoothStateChangeReceiver(manager, appContext)
        receiver.register()
        BleReaderController.setBluetoothReceiver(manager, receiver)
    }
}
