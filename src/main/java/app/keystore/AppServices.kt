package app.keystore

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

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
) : ScannerListener {
    enum class ScanState {
        STOPPED,
        SCANNING
    }

    var scanState: ScanState = ScanState.STOPPED

    private var scanner: BleScanner? = null
    private var stopAction: (() -> Unit)? = null
    private val records = LinkedHashMap<String, ScanRecordEntry>()

    val hasCentralSession: Boolean
        get() = scanState == ScanState.SCANNING

    fun startCentral(context: Context, configuration: ScanConfiguration) {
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
    }
}
