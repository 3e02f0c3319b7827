/*
 * Runs a Bluetooth LE GATT server that serves at most one client at a time and passes that
 * client's traffic through a ClientSession. startServer opens the server and registers one primary
 * service per configured channel, and connectDevice admits a device only if the session controller
 * accepts its address. The event methods act only when the reporting device's address matches the
 * stored connection; data goes into the session, and the session's replies go back out through
 * sendNotification. Every state change passes through setState, which keeps the local state and
 * the controller in step. Notifications work only after a descriptor write, because that write
 * records the service and characteristic UUIDs that sendNotification looks up.
 */
package app.keystore

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.common.tools.HexUtils
import org.slf4j.LoggerFactory
import java.util.UUID
import java.util.concurrent.Semaphore

/**
 * The constructor arguments go to ScanSessionHandler, and the class reads them back through the
 * inherited settings, context, sessionController, bluetoothManager and deviceHandle properties;
 * bluetoothManager is typed AdvertiseConfig and provides openGattServer.
 */
class GattServerManager(
    settings: BleDeviceHandle,
    context: Context,
    sessionController: SessionController,
    bluetoothManager: AdvertiseConfig
) : ScanSessionHandler(settings, context, sessionController, bluetoothManager) {
    private val logger = LoggerFactory.getLogger(
        GattServerManager::class.java
    )!!
    /**
     * Non-null from a successful startServer until stopServer; stopServer returns early on null,
     * so calling it again does nothing and still reports true.
     */
    private var gattServer: BluetoothGattServer? = null
    /**
     * Kept while the server is open and cleared by stopServer.
     */
    private var gattCallback: GattServerCallback? = null
    /**
     * Set together with characteristicUuid by onDescriptorWrite and read by sendNotification; both
     * are null until a client writes a descriptor, and stopServer clears them.
     */
    private var serviceUuid: UUID? = null
    private var characteristicUuid: UUID? = null
    /**
     * The single admitted client, set only in connectDevice after the session connects and cleared
     * when that device disconnects.
     */
    private var connection: ClientConnection? = null
    /**
     * Starts as CLOSED and holds the last value given to setState; onDeviceDisconnected reports it
     * to the controller before overwriting it.
     */
    private var state: SessionState = SessionState.CLOSED

    /**
     * Ties the client record, the platform device and its session together; being a data class
     * lets updateConnection swap only the device through copy.
     */
    private data class ClientConnection(
        val client: BleDevice, val device: BluetoothDevice, val session: ClientSession
    ) {
        /**
         * Joins client, device and session with decoded separator text between them.
         */
        override fun toString(): String =
            StringDecoder.decode("", (XorKeyD.value() xor 0x478fadc9).toChar(), (CharKeyProvider.value() xor 0xe2ad92a2.toInt()).toChar(), (XorKeyD.value() xor 0x478fad1f).toChar()) + client +
                StringDecoder.decode("", (XorKeyC.value() xor 0xc160dcca.toInt()).toChar(), (XorKeyD.value() xor 0x478fad8e).toChar(), (XorKeyD.value() xor 0x478fad1b).toChar()) + device +
                StringDecoder.decodeText("", (CharKeyOne.first() xor 0xb61971f0.toInt()).toChar(), (CharKeyOne.first() xor 0xb619716f.toInt()).toChar()) + session +
                StringDecoder.decodeText("", (CharKeyProvider.value() xor 0xe2ad9295.toInt()).toChar(), (XorKeyD.value() xor 0x478fad1f).toChar())
    }

    // Keeps client and session, but stores the latest device object reported for the client
    private fun updateConnection(clientConnection: ClientConnection, bluetoothDevice: BluetoothDevice) {
        // The field is replaced with a new object rather than mutated, so a caller that already
        // holds the old ClientConnection in a local keeps the previous device.
        connection = clientConnection.copy(device = bluetoothDevice)
    }

    // Returns the current connection if it belongs to the given device, otherwise calls onFailure
    private fun requireConnection(tag: String, bluetoothDevice: BluetoothDevice, onFailure: () -> Nothing): ClientConnection {
        val comingToken = this.connection
        if (comingToken == null) {
            val message = tag + StringDecoder.decode("", (CharKeyOne.first() xor 0xb6197107.toInt()).toChar(), (XorKeyD.value() xor 0x478faddf).toChar(), (CharKeyOne.first() xor 0xb6197167.toInt()).toChar())
            onFailure()
        }
        // Because onFailure returns Nothing, the compiler treats comingToken as non-null here, and
        // a mismatched address also ends in onFailure, so the return below is reached only for the
        // stored device.
        if (bluetoothDevice.address != comingToken.device.address) {
            val message = StringDecoder.decode("", (CharKeyOne.first() xor 0xb619714e.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad9277.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d0.toInt()).toChar()) + bluetoothDevice.address + StringDecoder.decodeText("", (XorKeyC.value() xor 0xc160dc18.toInt()).toChar(), (CharKeyOne.first() xor 0xb6197167.toInt()).toChar()) + StringDecoder.decodeText("", (XorKeyD.value() xor 0x478fad39).toChar(), (XorKeyC.value() xor 0xc160dc9d.toInt()).toChar()) + comingToken.device.address
            onFailure()
        }
        return comingToken
    }

    override fun startServer(): Boolean {
        val settings = settings
        // With zero permits, each acquire in the loop blocks until a release; the semaphore
        // reaches the GATT callback through ReleaseCallback.
        val done = Semaphore(0)
        val callback = ReleaseCallback(done)
        val gattServerCallback = GattServerCallback(deviceHandle, this, callback)
        gattCallback = gattServerCallback
        // On a null server, the controller is told about the error and false is returned, leaving
        // gattServer unchanged.
        val openServer = bluetoothManager.openGattServer(context, gattServerCallback)
        if (openServer == null) {
            sessionController.onError()
            return false
        }
        gattServer = openServer
        val openedMessage = StringDecoder.decodeText("", (CharKeyOne.first() xor 0xb6197169.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d6.toInt()).toChar()) + toPaddedHex(openServer.hashCode())
        // Each channel value is widened to Int and combined with the settings to derive the UUIDs
        // for that channel's service and characteristic.
        for (channel in settings.channels) {
            // The UUID derived from settings.characteristicId becomes the service UUID below, and
            // the one from settings.serviceUuid becomes the characteristic UUID.
            val uuid = UuidUtils.createUuid(settings.characteristicId, channel.toInt())
            val uuidWithPrefix = UuidUtils.createUuidWithPrefix(settings.serviceUuid, channel.toInt())
            // The descriptor UUID is parsed from settings.locale; UUID.fromString throws
            // IllegalArgumentException if the text is not in UUID form, which would abort the loop
            // with the server already open.
            val fromString = UUID.fromString(settings.locale)
            val channelMessage = StringDecoder.decode("", (CharKeyOne.first() xor 0xb6197183.toInt()).toChar(), (CharKeyOne.first() xor 0xb61971dd.toInt()).toChar(), (CharKeyOne.first() xor 0xb6197163.toInt()).toChar()) + uuid + StringDecoder.decodeText("", (CharKeyProvider.value() xor 0xe2ad929d.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d1.toInt()).toChar()) + uuidWithPrefix + StringDecoder.decodeText("", (XorKeyD.value() xor 0x478fad0e).toChar(), (CharKeyProvider.value() xor 0xe2ad92d2.toInt()).toChar()) + fromString
            // The same server is handed to the callback on each pass, always before that pass's
            // addService, so the callback has it when the service-added event arrives.
            gattServerCallback.setGattServer(openServer)
            val bluetoothGattDescriptor = BluetoothGattDescriptor(
                fromString,
                BluetoothGattDescriptor.PERMISSION_READ.or(BluetoothGattDescriptor.PERMISSION_WRITE)
            )
            // The descriptor starts with the notification-enabled value.
            bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            // The characteristic accepts writes without response and can notify, which are the two
            // directions used by onDataReceived and sendNotification.
            val bluetoothGattCharacteristic = BluetoothGattCharacteristic(
                uuidWithPrefix,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE.or(BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                BluetoothGattCharacteristic.PERMISSION_READ.or(BluetoothGattCharacteristic.PERMISSION_WRITE)
            )
            bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            bluetoothGattCharacteristic.addDescriptor(bluetoothGattDescriptor)
            val bluetoothGattService = BluetoothGattService(
                uuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY
            )
            bluetoothGattService.addCharacteristic(bluetoothGattCharacteristic)
            // The Android GATT server accepts one pending addService at a time, so the loop waits
            // for each one to finish before building the next channel's service.
            openServer.addService(bluetoothGattService)
            // Wait until the callback reports the service as added
            done.acquire()
        }
        // True is also returned when settings.channels is empty, in which case the server is open
        // but offers no services.
        return true
    }

    override fun stopServer(): Boolean {
        val bluetoothGattServer = gattServer ?: return true
        val message = StringDecoder.decode("", (XorKeyC.value() xor 0xc160dc2d.toInt()).toChar(), (XorKeyD.value() xor 0x478fad1a).toChar(), (XorKeyC.value() xor 0xc160dc9f.toInt()).toChar()) + toPaddedHex(bluetoothGattServer.hashCode())
        // The server is closed first, then the fields are cleared, then the controller is told it
        // is detached; the connection field is left as it is.
        bluetoothGattServer.close()
        gattServer = null
        gattCallback = null
        serviceUuid = null
        characteristicUuid = null
        sessionController.onDetached()
        return true
    }

    /**
     * Starts a direct connection to a device and admits it as the single client if the controller
     * accepts it; otherwise the connection is cancelled.
     */
    fun connectDevice(bluetoothDevice: BluetoothDevice) {
        val bluetoothGattServer = gattServer ?: return
        val currentAddress = this.connection?.device?.address
        // Returning for the already-stored device keeps a second session from being created for
        // the same client.
        if (currentAddress == bluetoothDevice.address) {
            return
        }
        // autoConnect false asks for a direct connection to this device rather than a background
        // reconnect.
        bluetoothGattServer.connect(bluetoothDevice, false)
        // Every rejection path below goes through this lambda, which ignores its text and cancels
        // the connection just started.
        val connectToDevice: (String) -> Unit = { str: String ->
            bluetoothGattServer.cancelConnection(bluetoothDevice)
        }
        // Admission depends only on the controller accepting the device address; a refused address
        // falls through to the cancel at the end.
        if (sessionController.isValidToken(bluetoothDevice.address)) {
            val comingToken = this.connection
            // The same-address case has already returned, so a stored connection here belongs to
            // another device, and the newcomer is turned away.
            if (comingToken != null) {
                connectToDevice(StringDecoder.decodeText("", (CharKeyProvider.value() xor 0xe2ad9231.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d1.toInt()).toChar()) + comingToken.device.address + StringDecoder.decode("", (XorKeyD.value() xor 0x478fade1).toChar(), (XorKeyD.value() xor 0x478fadd5).toChar(), (0xb6197161.toInt() xor CharKeyOne.first()).toChar()) + StringDecoder.decodeText("", (XorKeyC.value() xor 0xc160dc14.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d1.toInt()).toChar()) + bluetoothDevice.address)
                return
            }
            val message = StringDecoder.decode("", (CharKeyOne.first() xor 0xb619711b.toInt()).toChar(), (XorKeyC.value() xor 0xc160dc5f.toInt()).toChar(), (XorKeyD.value() xor 0x478fad1a).toChar()) + bluetoothDevice.address
            val clientRecord = BleDevice(bluetoothDevice.address, bluetoothDevice.name)
            val createSession = sessionController.createSession(clientRecord)
            // Both steps must succeed: a null session or a failed connect leaves no stored
            // connection and cancels the link.
            if (createSession != null && createSession.connect(clientRecord)) {
                this.connection = ClientConnection(clientRecord, bluetoothDevice, createSession)
                // The connection is stored before setState, so code reacting to CONNECTED already
                // sees the new client.
                setState(SessionState.CONNECTED)
                return
            }
            connectToDevice(StringDecoder.decode("", (CharKeyOne.first() xor 0xb619715c.toInt()).toChar(), (XorKeyC.value() xor 0xc160dc78.toInt()).toChar(), (0xb6197161.toInt() xor CharKeyOne.first()).toChar()) + clientRecord.address())
            return
        }
        connectToDevice(StringDecoder.decodeText("", (CharKeyOne.first() xor 0xb619719d.toInt()).toChar(), (XorKeyC.value() xor 0xc160dc9c.toInt()).toChar()) + bluetoothDevice.address + StringDecoder.decodeText("", (XorKeyD.value() xor 0x478fad88).toChar(), (XorKeyD.value() xor 0x478fad17).toChar()) + StringDecoder.decodeText("", (XorKeyC.value() xor 0xc160dc2c.toInt()).toChar(), (CharKeyOne.first() xor 0xb6197166.toInt()).toChar()) + bluetoothDevice.address)
    }

    /**
     * If the session reports isDone, state goes to TRANSMIT and its nextPayload is sent to address
     * str; otherwise state goes to RECEIVE and nothing is sent.
     */
    private fun sendMessage(clientSession: ClientSession, str: String) {
        if (clientSession.isDone()) {
            setState(SessionState.TRANSMIT)
            sendNotification(str, clientSession.nextPayload())
        } else {
            setState(SessionState.RECEIVE)
        }
    }

    /**
     * Closes the current client's link, if there is one, and optionally ends the session layer as
     * well.
     */
    override fun disconnect(resetConnection: Boolean) {
        val server = this.gattServer
        val comingToken = this.connection
        if (server != null && comingToken != null) {
            val message = StringDecoder.decodeText("", (CharKeyOne.first() xor 0xb6197187.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d3.toInt()).toChar()) + comingToken.device.address
            server.cancelConnection(comingToken.device)
            // Setting TIMEOUT before onDeviceDisconnected means the controller's
            // onSessionDisconnected receives TIMEOUT; the same device then closes the session,
            // sets DISCONNECTED and clears connection.
            setState(SessionState.TIMEOUT)
            onDeviceDisconnected(comingToken.device)
            this.connection = null
        }
        // closeSession runs whenever resetConnection is true, even if there was no server or
        // connection.
        if (resetConnection) {
            closeSession()
        }
    }

    /**
     * For the stored device, the device object is refreshed and sendMessage runs, so a session
     * that is already done sends its next payload at once.
     */
    fun onDeviceConnected(bluetoothDevice: BluetoothDevice) {
        val tag = StringDecoder.decode("", (CharKeyOne.first() xor 0xb61971ca.toInt()).toChar(), (CharKeyOne.first() xor 0xb61971da.toInt()).toChar(), (XorKeyC.value() xor 0xc160dc99.toInt()).toChar())
        val comingToken = this.connection
        if (comingToken == null) {
            val message = tag + StringDecoder.decodeText("", (CharKeyProvider.value() xor 0xe2ad9201.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d8.toInt()).toChar())
            return
        }
        if (bluetoothDevice.address == comingToken.device.address) {
            updateConnection(comingToken, bluetoothDevice)
            sendMessage(comingToken.session, bluetoothDevice.address)
            return
        }
        val message = StringDecoder.decode("", (CharKeyProvider.value() xor 0xe2ad926f.toInt()).toChar(), (XorKeyD.value() xor 0x478fad37).toChar(), (CharKeyOne.first() xor 0xb6197160.toInt()).toChar()) + bluetoothDevice.address + StringDecoder.decode("", (XorKeyD.value() xor 0x478fade5).toChar(), (XorKeyC.value() xor 0xc160dce5.toInt()).toChar(), (XorKeyC.value() xor 0xc160dc9b.toInt()).toChar()) + StringDecoder.decodeText("", (CharKeyProvider.value() xor 0xe2ad9211.toInt()).toChar(), (XorKeyD.value() xor 0x478fad1e).toChar()) + comingToken.device.address
    }

    /**
     * Only the stored device's disconnect ends the session; reports for any other device change
     * nothing.
     */
    fun onDeviceDisconnected(bluetoothDevice: BluetoothDevice) {
        val tag = StringDecoder.decodeText("", (CharKeyProvider.value() xor 0xe2ad923a.toInt()).toChar(), (XorKeyD.value() xor 0x478fad1e).toChar())
        val comingToken = this.connection
        if (comingToken == null) {
            val message = tag + StringDecoder.decodeText("", (XorKeyC.value() xor 0xc160dc64.toInt()).toChar(), (CharKeyOne.first() xor 0xb6197167.toInt()).toChar())
            return
        }
        if (bluetoothDevice.address == comingToken.device.address) {
            // Order matters: the controller gets the state held before this event, such as TIMEOUT
            // when coming from disconnect, and only afterwards is it overwritten with
            // DISCONNECTED.
            sessionController.onSessionDisconnected(comingToken.client, state)
            comingToken.session.close()
            setState(SessionState.DISCONNECTED)
            this.connection = null
            return
        }
        val message = StringDecoder.decode("", (XorKeyD.value() xor 0x478fad26).toChar(), (XorKeyC.value() xor 0xc160dcf7.toInt()).toChar(), (XorKeyD.value() xor 0x478fad18).toChar()) + bluetoothDevice.address + StringDecoder.decode("", (XorKeyC.value() xor 0xc160dc48.toInt()).toChar(), (XorKeyD.value() xor 0x478fad1a).toChar(), (XorKeyD.value() xor 0x478fad18).toChar()) + StringDecoder.decodeText("", (CharKeyOne.first() xor 0xb61971fd.toInt()).toChar(), (CharKeyOne.first() xor 0xb6197160.toInt()).toChar()) + comingToken.device.address
    }

    /**
     * A write to any descriptor by the stored device counts as a subscription; the written value
     * is not checked.
     */
    fun onDescriptorWrite(bluetoothDevice: BluetoothDevice, bluetoothGattDescriptor: BluetoothGattDescriptor) {
        val tag = StringDecoder.decodeText("", (CharKeyOne.first() xor 0xb6197141.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d5.toInt()).toChar())
        val comingToken = this.connection
        if (comingToken == null) {
            val message = tag + StringDecoder.decodeText("", (XorKeyD.value() xor 0x478fad86).toChar(), (CharKeyProvider.value() xor 0xe2ad92d0.toInt()).toChar())
            return
        }
        if (bluetoothDevice.address == comingToken.device.address) {
            // Marking the client bonded is what allows sendNotification to send to it.
            comingToken.client.bonded = true
            // The UUIDs come from the descriptor's parent characteristic and its service, so later
            // notifications go to whatever characteristic the client subscribed on.
            this.characteristicUuid = bluetoothGattDescriptor.getCharacteristic().getUuid()
            this.serviceUuid = bluetoothGattDescriptor.getCharacteristic().getService().getUuid()
            setState(SessionState.SUBSCRIBED)
            updateConnection(comingToken, bluetoothDevice)
            return
        }
        val message = StringDecoder.decodeText("", (XorKeyC.value() xor 0xc160dc3a.toInt()).toChar(), (CharKeyOne.first() xor 0xb6197163.toInt()).toChar()) + bluetoothDevice.address + StringDecoder.decodeText("", (XorKeyC.value() xor 0xc160dcfa.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d9.toInt()).toChar()) + StringDecoder.decode("", (CharKeyProvider.value() xor 0xe2ad9213.toInt()).toChar(), (CharKeyOne.first() xor 0xb619710f.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d0.toInt()).toChar()) + comingToken.device.address
    }

    /**
     * Clears the bonded flag for the stored device so sendNotification refuses it; the recorded
     * UUIDs are kept for a later descriptor write.
     */
    fun onUnsubscribe(bluetoothDevice: BluetoothDevice) {
        val tag = StringDecoder.decode("", (XorKeyC.value() xor 0xc160dce2.toInt()).toChar(), (CharKeyOne.first() xor 0xb61971d9.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d3.toInt()).toChar())
        val comingToken = this.connection
        if (comingToken == null) {
            val message = tag + StringDecoder.decodeText("", (XorKeyD.value() xor 0x478fad7c).toChar(), (CharKeyProvider.value() xor 0xe2ad92d6.toInt()).toChar())
            return
        }
        if (bluetoothDevice.address == comingToken.device.address) {
            comingToken.client.bonded = false
            updateConnection(comingToken, bluetoothDevice)
            setState(SessionState.UNSUBSCRIBED)
            return
        }
        val message = StringDecoder.decodeText("", (CharKeyProvider.value() xor 0xe2ad92eb.toInt()).toChar(), (XorKeyC.value() xor 0xc160dc9b.toInt()).toChar()) + bluetoothDevice.address + StringDecoder.decodeText("", (XorKeyD.value() xor 0x478fad38).toChar(), (CharKeyProvider.value() xor 0xe2ad92d2.toInt()).toChar()) + StringDecoder.decodeText("", (CharKeyOne.first() xor 0xb6197196.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d5.toInt()).toChar()) + comingToken.device.address
    }

    /**
     * Forwards the new MTU for the stored device to its session.
     */
    fun onMtuChanged(bluetoothDevice: BluetoothDevice, i: Int) {
        val tag = StringDecoder.decode("", (XorKeyD.value() xor 0x478fad47).toChar(), (CharKeyOne.first() xor 0xb619712f.toInt()).toChar(), (XorKeyC.value() xor 0xc160dc9e.toInt()).toChar())
        val comingToken = this.connection
        if (comingToken == null) {
            val message = tag + StringDecoder.decodeText("", (CharKeyProvider.value() xor 0xe2ad9271.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d9.toInt()).toChar())
            return
        }
        if (bluetoothDevice.address == comingToken.device.address) {
            updateConnection(comingToken, bluetoothDevice)
            comingToken.session.onMtuChanged(i)
            return
        }
        val message = StringDecoder.decode("", (CharKeyProvider.value() xor 0xe2ad9297.toInt()).toChar(), (XorKeyC.value() xor 0xc160dcee.toInt()).toChar(), (XorKeyC.value() xor 0xc160dc98.toInt()).toChar()) + bluetoothDevice.address + StringDecoder.decodeText("", (CharKeyProvider.value() xor 0xe2ad92da.toInt()).toChar(), (XorKeyD.value() xor 0x478fad1d).toChar()) + StringDecoder.decodeText("", (CharKeyOne.first() xor 0xb6197120.toInt()).toChar(), (CharKeyOne.first() xor 0xb6197166.toInt()).toChar()) + comingToken.device.address
    }

    /**
     * Handles one incoming write from the stored device; writes from any other address are
     * ignored.
     */
    fun onDataReceived(bluetoothDevice: BluetoothDevice, bArr: ByteArray) {
        val tag = StringDecoder.decode("", (CharKeyProvider.value() xor 0xe2ad9294.toInt()).toChar(), (CharKeyOne.first() xor 0xb6197179.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d0.toInt()).toChar())
        val comingToken = this.connection
        if (comingToken == null) {
            val message = tag + StringDecoder.decode("", (XorKeyC.value() xor 0xc160dc57.toInt()).toChar(), (XorKeyD.value() xor 0x478fadbb).toChar(), (XorKeyC.value() xor 0xc160dc9d.toInt()).toChar())
            return
        }
        if (bluetoothDevice.address == comingToken.device.address) {
            // The session first gets requestDisconnect, then the bytes, and then sendMessage
            // checks isDone, so a reply goes out in the same call as the packet that completes the
            // exchange.
            comingToken.session.requestDisconnect()
            updateConnection(comingToken, bluetoothDevice)
            val message = StringDecoder.decode("", (CharKeyOne.first() xor 0xb6197171.toInt()).toChar(), (XorKeyD.value() xor 0x478fad5f).toChar(), (XorKeyC.value() xor 0xc160dc9a.toInt()).toChar()) + HexUtils.toHex(bArr) + StringDecoder.decodeText("", (XorKeyC.value() xor 0xc160dc1f.toInt()).toChar(), (XorKeyC.value() xor 0xc160dc95.toInt()).toChar()) + bluetoothDevice.address
            comingToken.session.onDataReceived(bArr)
            sendMessage(comingToken.session, bluetoothDevice.address)
            return
        }
        val message = StringDecoder.decodeText("", (CharKeyProvider.value() xor 0xe2ad9214.toInt()).toChar(), (CharKeyProvider.value() xor 0xe2ad92d5.toInt()).toChar()) + bluetoothDevice.address + StringDecoder.decodeText("", (XorKeyC.value() xor 0xc160dc4d.toInt()).toChar(), (XorKeyC.value() xor 0xc160dc9b.toInt()).toChar()) + StringDecoder.decode("", (CharKeyOne.first() xor 0xb61971ab.toInt()).toChar(), (XorKeyC.value() xor 0xc160dca4.toInt()).toChar(), (XorKeyD.value() xor 0x478fad1e).toChar()) + comingToken.device.address
    }

    /**
     * All state changes go through here, so the local state and the controller's view stay the
     * same.
     */
    private fun setState(connectionState: SessionState) {
        state = connectionState
        sessionController.setSessionState(connectionState)
    }

    /**
     * Returns false without sending if there is no server or connection, if str is not the stored
     * client's address, or if the client is not bonded.
     */
    override fun sendNotification(str: String, bArr: ByteArray): Boolean {
        val bluetoothGattServer = this.gattServer
        if (bluetoothGattServer == null) {
            return false
        }
        val comingToken = this.connection ?: return false
        if (comingToken.client.address() != str || !comingToken.client.bonded) {
            return false
        }
        // The lookup uses the UUIDs recorded by the last descriptor write.
        val bluetoothGattCharacteristic = bluetoothGattServer.getService(serviceUuid).getCharacteristic(characteristicUuid)
        bluetoothGattCharacteristic.setValue(bArr)
        // With confirm false this sends a notification, not an indication, and the platform's
        // Boolean result is returned as is.
        return bluetoothGattServer.notifyCharacteristicChanged(comingToken.device, bluetoothGattCharacteristic, false)
    }
}
