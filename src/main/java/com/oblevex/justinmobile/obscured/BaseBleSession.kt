package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.oblevex.justinmobile.sdk.ble.JustinBle
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * A BLE session with a lock: connects through [JustinBleService], runs the state graph of the subclass on the
 * GATT broadcasts until the protocol version is known, then hands the digital key to the protocol stack
 * ([keyHandler]) and reports its result to [JustinBle] once.
 */
abstract class BaseBleSession(
    val context: Context,
    val bleService: JustinBleService,
    device: ScanResult2,
) : BleConnection {

    var device: ScanResult2 = device
        private set
    var flowGraph: FlowGraph<SessionState2>? = null
    val sessionState = SessionState2()
    val connectionStatus = ConnectionState()
    var digitalKey: DigitalKey? = null
    var keyHandler: AbstractStackCoordinator? = null

    /** Retrieves the key from the user of the SDK and receives the result of the protocol stack. */
    val digitalKeyRetriever = SessionCallback()

    private val mainHandler = Handler(Looper.getMainLooper())
    private var receiver: BroadcastReceiver? = null
    private var pendingError: Runnable? = null
    private var finished = false
    private var retries = 0

    /** Builds [flowGraph]. */
    abstract fun initStateMachine()

    /** Adds the actions of the states and events to [flowGraph]. */
    abstract fun registerHandlers()

    /** Handles a GATT broadcast of [JustinBleService]. */
    abstract fun handleBroadcast(intent: Intent)

    override fun connect(device: ScanResult2) {
        retries = 0
        open(device)
    }

    private fun open(device: ScanResult2) {
        this.device = device
        if (flowGraph == null) {
            initStateMachine()
            registerHandlers()
        }
        unregisterReceiver()
        finished = false
        keyHandler = null
        digitalKey = null
        sessionState.reset()
        sessionState.exception = null
        flowGraph!!.start(sessionState)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleBroadcast(intent)
            }
        }
        context.registerReceiverCompat(receiver, StackFactory.createIntentFilter())
        connectionStatus.connected = false
        connectionStatus.running = true
        ElapsedTimer.start()
        if (!bleService.connect(device.getAddress())) {
            reportError(JustinException(406), true)
        }
    }

    /** Forgets the stack and the key of an earlier run before a new one. */
    fun resetSession() {
        keyHandler = null
        digitalKey = null
    }

    /**
     * Ends the session with [exception]. When [digitalKey] is handed on the session is tried once more with the
     * same lock, else the error is reported if [notifyError]. The end runs after the broadcast being handled,
     * so that a result the protocol stack reports for the same broadcast comes first.
     */
    fun reportError(exception: JustinException, notifyError: Boolean, digitalKey: DigitalKey? = null) {
        if (finished || pendingError != null) return
        val end = Runnable {
            pendingError = null
            if (finished) return@Runnable
            close()
            if (digitalKey != null && retries < MAX_RETRIES) {
                retries++
                open(device)
            } else {
                finished = true
                if (notifyError) JustinBle.current()?.deliverError(exception)
            }
        }
        pendingError = end
        mainHandler.post(end)
    }

    private fun reportResult(result: JustinResult) {
        if (finished) return
        finished = true
        pendingError?.let { mainHandler.removeCallbacks(it) }
        pendingError = null
        close()
        JustinBle.current()?.deliverResult(result)
    }

    private fun close() {
        unregisterReceiver()
        keyHandler?.stop()
        connectionStatus.running = false
        connectionStatus.connected = false
        sessionState.state = BleSessionState.SessionState2.IDLE
        bleService.disconnect()
    }

    private fun unregisterReceiver() {
        receiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                // not registered
            }
        }
        receiver = null
    }

    inner class SessionCallback : InternalDigitalKeyRetriever, ProcessCallback {
        override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey? = try {
            JustinBle.current()?.retrieveKey(digitalKeyRetrieveParams)
        } catch (e: Exception) {
            null
        }

        override fun onSuccess(response: AuditPayloadBuilder) {
            reportResult(response.response)
        }

        override fun onError(exception: JustinException, digitalKey: DigitalKey?) {
            reportError(exception, true, digitalKey)
        }
    }

    companion object {
        private const val MAX_RETRIES = 1
    }
}
