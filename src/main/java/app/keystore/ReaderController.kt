/*
 * Drives a central-side AppServices and a peripheral BleReaderController according to the
 * configured Bluetooth mode, in response to lifecycle callbacks, screen on/off events and mode
 * changes. Both controllers are lateinit and are created only by initControllers, following the
 * mode's central and peripheral flags, so the callbacks check isInitialized before using them. A
 * mode change tears down the old mode with applyModeWithCallback, then calls reinitialize and
 * applyCurrentMode. In DUAL mode a screen receiver is registered, and the screen and stop handlers
 * decide whether to start the peripheral from NFC HCE availability and settings. Both controllers
 * receive the same ControllerState instance.
 */
package app.keystore

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import java.util.concurrent.Semaphore

class ReaderController(
    private val context: Context,
    private val configuration: ScanConfiguration,
    private val keyStoreHolder: KeyStoreHolder,
    private val keys: MobileKeys
) : ScanListener, ModeListenerHolder.ModeListener, ScreenOnOffReceiver.ScreenOnOffListener {

    /**
     * The one instance below is passed to both createAppServices and createBleController, so the
     * two controllers hold the same object.
     */
    data class ControllerState(
        var action: ModeAction? = null
    ) : ReaderStore.BleOpeningLog

    private val controllerState = ControllerState()

    private lateinit var bleController: BleReaderController
    private lateinit var appServices: AppServices
    private var screenReceiver: ScreenOnOffReceiver? = null

    /**
     * Read from the API singleton on each access, so attemptNfc and nfcWithScreenOff always
     * reflect the current NFC parameters rather than values cached at construction.
     */
    val nfcParameters: NfcParameters get() = MobileKeysApi.getInstance().readerConnectionController.nfcParameters
    private val attemptNfc get() = nfcParameters.attemptNfcPredicate().attemptNfc()
    private val nfcWithScreenOff get() = nfcParameters.attemptNfcWithScreenOff()
    private val bluetoothMode get() = configuration.bluetoothMode()

    private val batteryOptimized get() = PowerUtils.isBatteryOptimized(context)

    override fun onStart() {
    }

    /**
     * In dual mode, falls back to the BLE peripheral while the screen is off if NFC does not work then.
     */

    override fun onScreenOff() {

        // appServices must also be initialized here because the inner condition reads
        // hasCentralSession.
        if (bluetoothMode == BluetoothMode.DUAL && ::bleController.isInitialized && ::appServices.isInitialized) {
            // Example: DUAL, peripheral inactive, HCE enabled, attemptNfc true, nfcWithScreenOff
            // false and a central session present; the peripheral starts unless stopped, and
            // opening stops unless paused.
            if (!bleController.isActive && NfcSupportHelper.isNfcHceEnabled(context) && attemptNfc &&
                !nfcWithScreenOff && appServices.hasCentralSession
            ) {
                if (!bleController.isStopped) bleController.startPeripheral(context, configuration)
                if (!bleController.isPaused) bleController.stopOpening()
            }
        }
    }

    override fun onScreenOn() {
        if (bluetoothMode == BluetoothMode.DUAL && ::bleController.isInitialized) {
            if (NfcSupportHelper.isNfcHceEnabled(context) && attemptNfc) {
                bleController.stopOpeningIfPeripheral()
            }
        }
    }

    override fun onStop() {
        if (bluetoothMode == BluetoothMode.DUAL && ::bleController.isInitialized) {
            // The peripheral starts when it is inactive and NFC cannot serve: HCE is off, NFC is
            // not attempted, or NFC is off with the screen off while the app is not battery
            // optimized. Example: HCE on, attemptNfc true, nfcWithScreenOff false,
            // batteryOptimized true gives false, so nothing starts.
            if (!bleController.isActive &&
                (!NfcSupportHelper.isNfcHceEnabled(context) || !attemptNfc ||
                        (!nfcWithScreenOff && !batteryOptimized))
            ) {
                if (!bleController.isStopped) bleController.startPeripheral(context, configuration)
                if (!bleController.isPaused) bleController.stopOpening()
            }
        }
    }

    override fun onPause() {
        if (bluetoothMode == BluetoothMode.DUAL && ::bleController.isInitialized) {
            if (bleController.isActive) {
                bleController.stopOpeningIfPeripheral()
            }
        }

    }

    override fun onResume() {

        // Central resumes first. In DUAL the peripheral only gets stopOpeningIfPeripheral before
        // returning, so startOpening runs only for a mode that is peripheral but not DUAL.
        if (bluetoothMode.central) {
            if (::appServices.isInitialized) {
                appServices.resumeCentral()
            }
        }
        if (bluetoothMode.peripheral && ::bleController.isInitialized) {
            if (bluetoothMode == BluetoothMode.DUAL) {
                bleController.stopOpeningIfPeripheral()
                return
            }
            bleController.startOpening()
        }
    }

    override fun onDestroy() {

    }

    fun applyCurrentMode() {
        applyMode(bluetoothMode)
    }

    /**
     * With performActions, the configuration receives this controller before any stop. A mode with
     * the central flag then stops central; any other mode stops BLE opening.
     */
    fun applyMode(
        mode: BluetoothMode = bluetoothMode,
        performActions: Boolean = true
    ) {
        if (performActions) {
            configuration.ЖЖЖЖЖ04160416(this)
        }
        if (mode.central) {
            if (::appServices.isInitialized) {
                appServices.stopCentral()
            }
        } else {
            if (::bleController.isInitialized) {
                bleController.stopOpening()
            }
        }
    }

    fun activateMode(mode: BluetoothMode) {
        if (mode.central) {
            if (::appServices.isInitialized) {
                appServices.startCentral(context, configuration)
            }

        }
        // The peripheral is started here only for exactly PERIPHERAL. In DUAL it is started by
        // onScreenOff and onStop instead.
        if (mode.peripheral && mode == BluetoothMode.PERIPHERAL) {
            if (::bleController.isInitialized) {
                bleController.startPeripheral(context, configuration)
            }
        }
    }

    fun applyModeWithCallback(
        mode: BluetoothMode = bluetoothMode,
        performPause: Boolean = true,
        onModeChanged: (() -> Unit)? = null
    ) {
        // Screen callbacks stop reaching this controller while modes switch. initControllers
        // registers a fresh receiver when the configured mode is DUAL.
        screenReceiver?.unRegister()
        if (performPause) {
            configuration.Ж0416ЖЖЖ04160416 ()
        }
        // The permit count is the number of set flags: 2 when both are set, 1 for one, 0 for
        // neither. Each initialized controller takes one permit and gets an action holding the
        // semaphore. Because acquires never exceed the permits, these calls do not block.
        val syncActions = listOf(mode.peripheral, mode.central).count { it }
        val semaphore = Semaphore(syncActions)
        if (mode.central && ::appServices.isInitialized) {
            semaphore.acquire()
            appServices.attachAction(SemaphoreSignalAction(semaphore))
        }
        if (mode.peripheral && ::bleController.isInitialized) {
            semaphore.acquire()
            bleController.attachAction(SemaphoreReleaseAction(semaphore))
        }
        onModeChanged?.let {
            // Only when a callback is given does a background action get the semaphore and the
            // original count, so it can track the attached controllers' actions.
            runInBackground(SemaphoreGuardedAction(this, semaphore, syncActions, onModeChanged))
        }
    }

    /**
     * Equal modes do nothing. CENTRAL to DUAL only adds the peripheral side and registers a
     * ModeChangeAction. DUAL to CENTRAL applies the peripheral-only mode without the pause step.
     * Any other change tears down the old mode, rebuilds for the new one and applies it.
     */
    override fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        if (oldMode == newMode) return
        if (oldMode == BluetoothMode.CENTRAL && newMode == BluetoothMode.DUAL) {
            initControllers(BluetoothMode.PERIPHERAL)
            keyStoreHolder.registerModeListener(ModeChangeAction(this))
            return
        }
        if (oldMode == BluetoothMode.DUAL && newMode == BluetoothMode.CENTRAL) {
            applyModeWithCallback(BluetoothMode.PERIPHERAL, false)
            return
        }
        applyModeWithCallback(oldMode)
        reinitialize()
        applyCurrentMode()
    }

    fun reinitialize() {
        // The captured mode drives initialization, while activateMode reads bluetoothMode again.
        val mode = bluetoothMode
        initControllers(mode)
        activateMode(bluetoothMode)
    }

    /**
     * New instances overwrite any earlier ones. The receiver is registered when the configured
     * mode, not the argument, is DUAL, so initControllers(PERIPHERAL) during CENTRAL to DUAL still
     * registers it.
     */
    fun initControllers(mode: BluetoothMode) {
        if (mode.central) {
            appServices = createAppServices(keyStoreHolder, keys)
        }
        if (mode.peripheral) {
            bleController = createBleController(keyStoreHolder, keys)
            if (bluetoothMode == BluetoothMode.DUAL) {
                screenReceiver = ScreenOnOffReceiver(this, context).apply {
                    register()
                }
            }
        }
    }

    /**
     * Each call builds a new channel with ConnectionType.DEFAULT and a BleSessionFactory(false),
     * and passes this controller and the shared controllerState.
     */
    fun createAppServices(keyStore: KeyStoreHolder, keys: MobileKeys): AppServices {
        return AppServices(keyStore,
            this,
            ActionFactory(),
            SessionFactory(),
            BleSessionFactory(false),
            SeosReaderChannel(keys, ConnectionType.DEFAULT),
            controllerState)

    }

    fun createBleController(keyStore: KeyStoreHolder, keys: MobileKeys): BleReaderController {
        return BleReaderController(keyStore,
            ContextProvider(),
            BleSessionFactory(false),
            SeosReaderChannel(keys, ConnectionType.DEFAULT),
            controllerState)
    }

    /**
     * The ScanListener stop notification reuses the onStop decision logic.
     */
    override fun onStopped() {
        onStop()
    }

    // The task queue of the controllers, and the properties the property references reach.
    internal val taskQueue: TaskQueue
        get() = keyStoreHolder

    /**
     * These expose the lateinit fields directly; reading one before initControllers has set it
     * throws UninitializedPropertyAccessException.
     */
    internal var session: BleReaderController
        get() = bleController
        set(value) {
            bleController = value
        }

    internal var pages: AppServices
        get() = appServices
        set(value) {
            appServices = value
        }

    private var action: ConfigValue? = null
    private var applicationService: ApplicationService? = null
    private var trigger: StoredValue? = null
    private var listener: SessionState? = null

    companion object {
        /**
         * Static accessors let Java callers reach the private fields.
         */
        @JvmStatic
        fun getAction(controller: ReaderController): ConfigValue? = controller.action

        @JvmStatic
        fun setAction(controller: ReaderController, value: ConfigValue?) {
            controller.action = value
        }

        @JvmStatic
        fun getApplicationService(controller: ReaderController): ApplicationService? = controller.applicationService

        @JvmStatic
        fun setApplicationService(controller: ReaderController, value: ApplicationService?) {
            controller.applicationService = value
        }

        @JvmStatic
        fun getTrigger(controller: ReaderController): StoredValue? = controller.trigger

        @JvmStatic
        fun setTrigger(controller: ReaderController, value: StoredValue?) {
            controller.trigger = value
        }

        @JvmStatic
        fun getListener(controller: ReaderController): SessionState? = controller.listener

        @JvmStatic
        fun setListener(controller: ReaderController, value: SessionState?) {
            controller.listener = value
        }

        /**
         * Returns null instead of throwing when the peripheral controller has not been created
         * yet.
         */
        @JvmStatic
        fun getActiveKey(controller: ReaderController): BleReaderController? =
            if (controller::bleController.isInitialized) controller.bleController else null

        @JvmStatic
        fun setActiveKey(controller: ReaderController, value: BleReaderController?) {
            // A null value is ignored, so this setter can replace the controller but never clear
            // it.
            if (value != null) {
                controller.bleController = value
            }
        }
    }
}
