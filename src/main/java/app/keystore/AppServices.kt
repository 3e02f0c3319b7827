package app.keystore

import android.bluetooth.BluetoothManager
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback.ReaderConnectionEvent
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState

/**
 * The BLE central mode of the reader controller: scans for readers that advertise the lock service codes and keeps
 * the latest scan record of each.
 */
class AppServices(
    private val keyStore: KeyStoreHolder,
    private val controller: ReaderController,
    private val actionFactory: ActionFactory,
    private val sessionFactory: SessionFactory,
    private val bleSessionFactory: BleSessionFactory,
    private val channel: SeosReaderChannel,
    private val state: ReaderController.ControllerState
) : ScannerListener, ByteSink, ConnectionPolicy.Listener {
    enum class ScanState {
        STOPPED,
        SCANNING
    }

    var scanState: ScanState = ScanState.STOPPED

    private var scanner: BleScanner? = null
    private var stopAction: (() -> Unit)? = null
    private val records = LinkedHashMap<String, ScanRecordEntry>()
    private var context: Context? = null
    private var configuration: ScanConfiguration? = null
    private var connector: BaseGattConnector? = null
    private var report: BleSessionReport? = null

    val hasCentralSession: Boolean
        get() = scanState == ScanState.SCANNING

    fun startCentral(context: Context, configuration: ScanConfiguration) {
        this.context = context
        this.configuration = configuration
        val started = BleScanner(context, keyStore, this, ScanEnvironment.Of(configuration))
        scanner = started
        started.onStart()
        scanState = ScanState.SCANNING
    }

    fun resumeCentral() {
        scanner?.onResume()
    }

    fun stopCentral() {
        scanner?.let {
            it.onStop()
            it.release()
        }
        scanner = null
        connector?.disconnect()
        connector = null
        scanState = ScanState.STOPPED
        records.clear()
        stopAction?.invoke()
        stopAction = null
        state.action = null
    }

    /** Runs the action once the central mode has stopped. */
    fun attachAction(action: SemaphoreSignalAction) {
        stopAction = action
        state.action = actionFactory.create(action)
    }

    override fun onScanRecord(entry: ScanRecordEntry) {
        records[entry.address()] = entry
        if (connector == null) openReader(entry)
    }

    /** A reader the scan found: a GATT connection to it carries a session in which the card answers the reader. */
    private fun openReader(entry: ScanRecordEntry) {
        val context = context ?: return
        val uuids = configuration!!.lockServiceCodeUuids()
        val config = BleConnectionConfig(uuids.keys.toList())
        val action = OpeningTriggerAction.openReader(Reader(entry.address(), entry.address()), OpeningType.PROXIMITY)
        report = BleSessionReport(action)
        EventBus.getInstance(context).post(ReaderConnectionEvent.opened(action.reader(), action.openingType()))
        val session = bleSessionFactory.createClientSession(config, this, keyStore, channel)!!
        session.connect(Device(entry.address(), entry.address()))
        val device = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(entry.address())
        connector = sessionFactory.create(context, keyStore, uuids, config, config, this).also { it.connect(device, session) }
    }

    override fun onSessionStateChanged(state: SessionState) {
        report?.logEvent(state.name)
    }

    override fun writeInt(value: Int) {
    }

    override fun flush() {
    }

    override fun writeBytes(data: ByteArray) {
        report?.fragmentReceived(data)
    }

    override fun writeHeader(header: ByteArray) {
        report?.sendingFragment(header)
    }

    /** The reader's end of transmission: the opening's result goes to the reader connection listeners. */
    override fun writeChunk(bufferBytes: ByteArray) {
        val action = report?.action() ?: return
        val rx = ReaderFragmentReceiver(bufferBytes)
        report?.onEotReceived(rx)
        EventBus.getInstance(context).post(if (rx.status() == OpeningStatus.SUCCESS)
            ReaderConnectionEvent.closed(action.reader(), OpeningResult(rx.status(), rx.detail(), action.openingType()))
            else ReaderConnectionEvent.failed(action.reader(), action.openingType(), rx.status()))
        connector?.disconnect()
        connector = null
    }

    override fun writeRecord(message: KeyExchangeStep, time: Long) {
        val action = report?.action() ?: return
        report?.onTimeout(message)
        EventBus.getInstance(context).post(ReaderConnectionEvent.failed(action.reader(), action.openingType(), OpeningStatus.TIMED_OUT))
        connector?.disconnect()
        connector = null
    }
}
