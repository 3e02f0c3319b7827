/*
 * Runs BLE reader openings. Start, restart and action requests go onto a shared task queue. Each
 * accepted BLE device gets a client session, and session traffic becomes reader connection events
 * posted on an event bus. The current opening (device, trigger action and report) lives in
 * bleOpening: createSession sets it, the write and disconnect callbacks feed it, and the
 * companion's reset clears it. Bluetooth and NFC state callbacks pause, stop or restart the scan
 * handler and connection manager depending on the configured Bluetooth mode, and the companion's
 * setters inject the collaborators the lateinit fields need before use.
 */
package app.keystore

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback.ReaderConnectionEvent
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper

import org.slf4j.LoggerFactory

/**
 * One object serves as session provider, connection listener, session controller, state listener
 * and GATT controller, so all these callbacks share the same opening and flags.
 */
class BleReaderController(
    private val taskQueue: TaskQueue,
    private val contextProvider: ContextProvider,
    private val sessionFactory: BleSessionFactory,
    private val outgoing: MessageSender,
    private val readerLog: ReaderStore.BleOpeningLog,
) : DeviceSessionProvider, ReaderConnectionListener, BleConnectionListener, SessionController,
    StateReceiver.Listener, BluetoothStateChangeReceiver.BluetoothStateChangedListener, GattController {
    private val logger = LoggerFactory.getLogger(BleReaderController::class.java)!!
    /**
     * Stays null until attachContext runs, so events posted earlier pass a null context to
     * EventBus.getInstance.
     */
    private var context: Context? = null

    /**
     * The GATT server set by setSession; every call on it is null-safe, so scan operations do
     * nothing before setSession and after unregister.
     */
    private var scanHandler: BaseGattServer? = null

    /**
     * Ties the device that opened the session to the trigger action and report that events and
     * fragments are recorded on.
     */
    private data class BleOpening(
        val device: Device,
        val action: OpeningTriggerAction,
        val report: BleSessionReport,
    )

    /**
     * Only one opening is tracked; each createSession replaces the previous one.
     */
    private var bleOpening: BleOpening? = null
    /**
     * These three flags are set only while the task queue is busy and are cleared only by the
     * companion's reset.
     */
    private var restartPending = false
    private var reconnectPending = false
    private var sessionActive = false

    /**
     * Run once by stopOpening and then cleared.
     */
    private var pendingAction: (() -> Unit)? = null
    private var eventHandler: StateReceiver? = null
    
    private var scanConfig: ScanConfiguration? = null
    /**
     * createSession and writeHeader throw if setResponseHandler has not been called first.
     */
    private lateinit var responseWrapper: ResponseWrapper

    private var stateReceiver: BluetoothStateChangeReceiver? = null
    private lateinit var connectionManager: BleConnectionManager
    /**
     * Set by setKeyList; createSession and getKeyReader read it.
     */
    private lateinit var connectionConfig: BleConnectionConfig
    private var timeoutMs = 0L
    /**
     * Reports false, rather than throwing, before a connection manager has been injected.
     */
    val isConnectInProgress: Boolean
        get() = if (::connectionManager.isInitialized) connectionManager.isConnectInProgress else false

    val isSessionActive: Boolean
        get() = sessionActive

    val isRestartPending: Boolean
        get() = restartPending

    /**
     * The action defaults to null; the Bluetooth and NFC callbacks enqueue a task with no action.
     */
    fun enqueueAction(action: (() -> Unit)? = null) {
        val h = SessionActionTask(this, action)
        taskQueue.enqueue(h)
    }

    fun scheduleRestart() {
        // A restart requested while other tasks run is recorded in restartPending, but the scan
        // check task is enqueued either way.
        if (!taskQueue.isIdle) restartPending = true
        val h = ScanCheckTask(this)
        taskQueue.enqueue(h)
    }

    fun restartConnectionAndScan() {
        // Scanning is paused before the connection restarts; without a connection manager only the
        // pause happens.
        scanHandler?.pauseScan()
        if (::connectionManager.isInitialized) {
            connectionManager.restartConnection()
        }
    }

    /**
     * Safe cast: yields null instead of failing when the mobile keys object is not a SignerSource.
     */
    private fun signerProviderOrNull(): SignerSource? =
        MobileKeysApi.getInstance().mobileKeys as? SignerSource

    /**
     * Hard cast: throws ClassCastException if the mobile keys object is not a SignerSource, and
     * createSession and onSessionDisconnected both depend on it.
     */
    private fun signerProvider(): Signer {
        val mobileKeys = MobileKeysApi.getInstance().mobileKeys
        val provider = mobileKeys as SignerSource
        return provider.signer()
    }

    private fun nfcParameters(): NfcParameters {
        val controller = MobileKeysApi.getInstance().readerConnectionController
        return controller.nfcParameters
    }

    private fun isNfcAttemptAllowed(): Boolean {
        val params = nfcParameters()
        val predicate = params.attemptNfcPredicate()
        return predicate.attemptNfc()
    }

    // True when every reader with enhanced tap support prefers NFC tap, or when none has it.
    private fun allReadersNfcPreferred(): Boolean {
        // No finder or no reader list counts as not preferred.
        val finder = readerLog.finder() ?: return false
        val all = finder.readers()
        if (all == null) return false
        // Example: reader A supports enhanced tap and prefers NFC, reader B lacks enhanced tap;
        // the filter leaves [A], so the result is true, and it would be false if A did not prefer
        // NFC.
        val readers = all.filter { it.isEnhancedTapSupported }
        return readers.isEmpty() || readers.all { it.isNfcTapPreferred }
    }

    override fun onSessionStarted() {
    }

    override fun onSessionStopped() {
    }

    override fun onBluetoothDisabled() {
    }

    override fun onBluetoothDisabling() {
        // DUAL enqueues a bare action task, and PERIPHERAL stops scanning and resets connection
        // tasks; other modes or no configuration do nothing.
        if (scanConfig?.bluetoothMode() == BluetoothMode.DUAL) {
            enqueueAction()
        } else if (scanConfig?.bluetoothMode() == BluetoothMode.PERIPHERAL) {
            scanHandler?.stopScan()
            if (::connectionManager.isInitialized) {
                connectionManager.resetTasks()
            }
        }
    }

    override fun onBluetoothEnabled() {
        // Only PERIPHERAL mode resumes scanning and connects at once; DUAL mode reacts here with
        // nothing.
        if (scanConfig?.bluetoothMode() == BluetoothMode.PERIPHERAL) {
            scanHandler?.startScan()
            if (::connectionManager.isInitialized) {
                connectionManager.connectNow()
            }
        }
    }

    override fun onReaderConnectionClosed(
        reader: Reader?,
        result: OpeningResult
    ) {
        // The three connection callbacks post events on the bus instead of handling them inline.
        EventBus.getInstance(context).post(closedTask(reader, result))
    }

    override fun onReaderConnectionFailed(
        reader: Reader?,
        type: OpeningType?,
        status: OpeningStatus
    ) {
        EventBus.getInstance(context).post(failedTask(reader, type, status))
    }

    override fun onReaderConnectionOpened(
        reader: Reader,
        type: OpeningType
    ) {
        EventBus.getInstance(context).post(openedTask(reader, type))
    }

    fun startConnection(context: Context, configuration: ScanConfiguration) {
        // sessionActive is set only when the queue already has work; the ScanStarter is enqueued
        // regardless.
        if (!taskQueue.isIdle) sessionActive = true

        val h = ScanStarter(this, context, configuration)
        taskQueue.enqueue(h)
    }

    override fun onStarting() {
    }

    override fun onNfcCheck() {
        if (scanConfig?.bluetoothMode() == BluetoothMode.DUAL) {
            // The conditions are checked left to right and stop at the first false, so the reader
            // list is consulted only when HCE is enabled and an NFC attempt is allowed.
            if (NfcSupportHelper.isNfcHceEnabled(context) && isNfcAttemptAllowed() && allReadersNfcPreferred())
                enqueueAction()
        }
    }

    override fun onConnected() {
    }

    override fun onScanStarted() {
    }

    override fun onScanStopped() {
    }

    override fun onDetached() {
    }

    override fun onError() {
    }

    override fun onStopped() {
    }

    /**
     * Returns null, so no session is created, when the signer cannot handle the device. Otherwise
     * it resolves the reader, records a new opening, resets the response wrapper and posts an
     * opened event before the client session exists.
     */
    override fun createSession(device: BleDevice): ClientSession? {
        if (!signerProvider().canHandle(device)) {
            return null
        }
        val finder = readerLog.finder()
        // An address not known to the reader log gets a VirtualReader built from the device
        // address, name and a new session from connectionConfig.
        var reader: Reader = finder?.findReader(device.address()) ?: VirtualReader(
            device.address(),
            device.getName(),
            connectionConfig.createSession()
        )

        val action = OpeningTriggerAction.openReader(
            reader,
            OpeningType.PROXIMITY_ENHANCED
        )
        val report = BleSessionReport(action)
        bleOpening = BleOpening(device, action, report)

        // Reset before the new session so response state from an earlier opening is not carried
        // over.
        responseWrapper.reset()
        device.address()

        onReaderConnectionOpened(
            action.reader(),
            action.openingType()
        )

        return sessionFactory.createClientSession(
            connectionConfig,
            this,
            taskQueue,
            outgoing
        )
    }

    /**
     * The disconnect handler and the report both see every disconnect, but only the device that
     * opened the current session, matched by identity, triggers a new connect and an optional
     * reconnect task.
     */
    override fun onSessionDisconnected(device: BleDevice?, state: SessionState) {
        DeviceDisconnectHandler.handle(device)
        val opening = bleOpening ?: return
        opening.report.onDisconnect(state)
        val isActive = device === opening.device
        if (!isActive) return

        signerProvider().connectAsync(device)
        if (reconnectPending) {
            enqueueAction()
        }
    }

    override fun setSessionState(state: SessionState) {
        // CLOSED closes the report; any other state is logged as a prefix plus the state name in
        // sentence case, for example FOO_BAR becomes Foo bar.
        bleOpening?.let { opening ->
            if (state == SessionState.CLOSED) {
                opening.report.onClose()
            } else {
                val name = state.name
                val formattedState = Character.toUpperCase(name[0]).toString() +
                    name.drop(1).lowercase().replace('_', ' ')
                opening.report.logEvent(
                    StringDecoder.decode(
                        "",
                        (CharMaskE2AD.value() xor 0xe2ad92da.toInt()).toChar(),
                        (CharMaskC160.value() xor 0xc160dc7d.toInt()).toChar(),
                        (CharMaskC160.value() xor 0xc160dc9b.toInt()).toChar()
                    ) + formattedState
                )
            }
        }
    }

    override fun isValidToken(token: String): Boolean {
        // In DUAL mode a token must name a known reader with enhanced tap support, and a missing
        // finder or reader gives false; in every other mode, or with no configuration, any token
        // passes.
        return if (scanConfig?.bluetoothMode() == BluetoothMode.DUAL) {
            val reader = readerLog.finder()?.findReader(token) ?: return false
            reader.isEnhancedTapSupported
        } else true
    }

    override fun writeInt(symbolIndex: Int) {
    }

    override fun flush() {
    }

    override fun writeBytes(data: ByteArray) {
        // Received fragments go to the current report; without an opening this does nothing.
        bleOpening?.report?.fragmentReceived(data)
    }

    override fun writeHeader(header: ByteArray) {
        // The header is parsed as end of transmission: SUCCESS posts a closed event carrying
        // status and detail, any other status posts a failed event, and the response wrapper is
        // called in both cases.
        bleOpening?.let { opening ->
            val rx = ReaderFragmentReceiver(header)
            opening.report.onEotReceived(rx)
            if (rx.status() == OpeningStatus.SUCCESS)
                onReaderConnectionClosed(
                    opening.action.reader(),
                    OpeningResult(
                        rx.status(),
                        rx.detail(),
                        opening.action.openingType()
                    )
                )
            else
                onReaderConnectionFailed(opening.action.reader(), opening.action.openingType(), rx.status())
    
            responseWrapper.handleResponse(opening.report, timeoutMs)
        }
    }

    override fun writeRecord(message: KeyExchangeStep, elapsedMs: Long) {
        // Treated as a timeout: scanning is disabled, the report records the timed-out step, and a
        // TIMED_OUT failure is posted even when no opening exists, then with null reader and type.
        scanHandler?.setScanEnabled(false)
        bleOpening?.report?.onTimeout(message)
        onReaderConnectionFailed(bleOpening?.action?.reader(), bleOpening?.action?.openingType(), OpeningStatus.TIMED_OUT)
    }

    override fun writeChunk(dataChunk: ByteArray) {
        // Outgoing chunks are recorded on the current report.
        bleOpening?.report?.sendingFragment(dataChunk)
    }

    // The peripheral's opening state, and the parts the scan starter sets.
    private var active = false
    /**
     * Starts true and is cleared by startPeripheral; stopOpeningIfPeripheral depends on it.
     */
    private var stopped = true
    private var paused = false
    private var keyList: ReaderRegistryHolder? = null
    private var deviceHandle: BleDeviceHandle? = null
    /**
     * Set together with connectionManager by setConnectionManager.
     */
    var advertiser: BleConnectionManager? = null

    val isActive: Boolean
        get() = active

    val isStopped: Boolean
        get() = stopped

    val isPaused: Boolean
        get() = paused

    fun startPeripheral(context: Context, configuration: ScanConfiguration) {
        // Cleared before queueing the start so stopOpeningIfPeripheral applies from this point on.
        stopped = false
        startConnection(context, configuration)
    }

    fun startOpening() {
        paused = false
        active = true
        scanHandler?.setScanEnabled(true)
    }

    fun stopOpening() {
        paused = true
        active = false
        scanHandler?.setScanEnabled(false)
        // The attached action runs once, after scanning is disabled, and is then dropped.
        pendingAction?.invoke()
        pendingAction = null
    }

    fun stopOpeningIfPeripheral() {
        // Acts only once startPeripheral has cleared stopped.
        if (!stopped) {
            stopOpening()
        }
    }

    /** Runs the action once the opening has stopped. */
    fun attachAction(action: kotlin.jvm.functions.Function0<Unit>) {
        // Replaces any earlier pending action, so only the latest one runs.
        pendingAction = { action.invoke() }
    }

    // NFC turned on or off: check whether the peripheral should give way to NFC.
    override fun onReady() = onNfcCheck()

    override fun onCancelled() = onNfcCheck()

    // The GATT server under the advertiser.
    override fun disconnect() {
        // disconnect and clearCache only pause scanning, while close and reset stop it.
        scanHandler?.pauseScan()
    }

    override fun close() {
        scanHandler?.stopScan()
    }

    override fun clearCache() {
        scanHandler?.pauseScan()
    }

    override fun reset() {
        scanHandler?.stopScan()
    }

    override fun unregister() {
        // Dropping the server makes later scan calls do nothing until setSession supplies a new
        // one.
        scanHandler?.stopScan()
        scanHandler = null
    }

    override fun refresh() {
        scanHandler?.startScan()
    }

    /**
     * Builds the event objects that the three connection callbacks post.
     */
    private fun closedTask(reader: Reader?, result: OpeningResult): Any = ReaderConnectionEvent.closed(reader, result)

    private fun failedTask(reader: Reader?, type: OpeningType?, status: OpeningStatus): Any =
        ReaderConnectionEvent.failed(reader, type, status)

    private fun openedTask(reader: Reader, type: OpeningType): Any = ReaderConnectionEvent.opened(reader, type)

    companion object {
        @JvmStatic
        fun reset(controller: BleReaderController) {
            // Clears the opening and the three session flags; active, paused and stopped are left
            // unchanged.
            controller.bleOpening = null
            controller.restartPending = false
            controller.reconnectPending = false
            controller.sessionActive = false
        }

        @JvmStatic
        fun attachContext(controller: BleReaderController, context: Context) {
            controller.context = context
            controller.contextProvider.attach(context)
        }

        @JvmStatic
        fun scanning(controller: BleReaderController, scanning: Boolean) {
            // Sets active directly, without touching the scan handler.
            controller.active = scanning
        }

        @JvmStatic
        fun setScanConfiguration(controller: BleReaderController, configuration: ScanConfiguration) {
            controller.scanConfig = configuration
        }

        @JvmStatic
        fun setKeyList(controller: BleReaderController, keyList: ReaderRegistryHolder) {
            controller.keyList = keyList
            // Must run before createSession or getKeyReader, which read connectionConfig.
            controller.connectionConfig = BleConnectionConfig(keyList.lockServiceCodes)
        }

        @JvmStatic
        fun getKeyStore(controller: BleReaderController): BleConnectionManager? =
            if (controller::connectionManager.isInitialized) controller.connectionManager else null

        @JvmStatic
        fun setKeyStore(controller: BleReaderController, manager: BleConnectionManager?) {
            // A null manager is ignored and the previous one is kept.
            if (manager != null) {
                controller.connectionManager = manager
            }
        }

        @JvmStatic
        fun setConnectionManager(controller: BleReaderController, manager: BleConnectionManager) {
            controller.connectionManager = manager
            controller.advertiser = manager
        }

        @JvmStatic
        fun getScanTarget(controller: BleReaderController): BleDeviceHandle =
            controller.deviceHandle ?: HandlerTarget(android.os.Handler(android.os.Looper.getMainLooper())).also {
                controller.deviceHandle = it
            }

        @JvmStatic
        fun getKeyReader(controller: BleReaderController): AdvertiseConfig =
            PeripheralAdvertiseConfig(controller.connectionConfig, controller.scanConfig!!)

        @JvmStatic
        fun getMobileKeys(controller: BleReaderController): BleMobileKeys? =
            MobileKeysApi.getInstance().mobileKeys as? BleMobileKeys

        @JvmStatic
        fun setResponseHandler(controller: BleReaderController, wrapper: ResponseWrapper) {
            controller.responseWrapper = wrapper
        }

        // Returns a new factory on each call.
        @JvmStatic
        fun newSessionBuilder(controller: BleReaderController): GattTaskFactory = GattTaskFactory()

        @JvmStatic
        fun setSession(controller: BleReaderController, server: BaseGattServer) {
            // Supplies the GATT server that every scan and GATT controller call acts on.
            controller.scanHandler = server
        }

        @JvmStatic
        fun setReceiver(controller: BleReaderController, receiver: StateReceiver) {
            controller.eventHandler = receiver
        }

        @JvmStatic
        fun setBluetoothReceiver(controller: BleReaderController, receiver: BluetoothStateChangeReceiver) {
            controller.stateReceiver = receiver
        }
    }
}
