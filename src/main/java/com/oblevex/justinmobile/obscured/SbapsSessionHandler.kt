/*
 * Runs one BLE session as a state machine: once services are discovered it writes an app-protocol
 * TLV, reads back the device's protocol info, and then builds a key stack matched to the reported
 * version. initStateMachine builds a single chain of transitions starting at IDLE, and
 * registerHandlers binds states and events in that chain to the companion functions. Broadcast
 * intents from the BLE service fire the events that move the chain forward: a finished write leads
 * to the read, and the read's data leads to version handling. On failure, the companion functions
 * store an exception and fire disconnect, and handleDisconnect then reports it.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.obscured.BleSessionState.SessionEvent
import com.oblevex.justinmobile.obscured.BleSessionState.SessionState2
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

class SbapsSessionHandler(
    context: Context,
    justinBleService: JustinBleService,
    justinBluetoothDevice: ScanResult2,
) : BaseBleSession(context, justinBleService, justinBluetoothDevice) {

    private val logger: ILogger = LoggerFactory.getLogger(SbapsSessionHandler::class.java)

    override fun registerHandlers() {
        // Needs initStateMachine to have run first, because the !! throws if flowGraph is still
        // null.
        flowGraph!!
            .onState(SessionState2.IDLE) {
                onIdle(it)
            }
            .onEvent(SessionEvent.disconnect) { state -> handleDisconnect(this, state) }
            .onEnter(SessionState2.CONNECTING) { onConnecting(it) }
            .onState(SessionState2.CONNECTED_WITH_SERVICES) { state -> onServicesDiscovered(this, state) }
            .onState(SessionState2.WRITE_APP_PROTOCOL) { state -> writeAppProtocol(this, state) }
            .onState(SessionState2.READ_PROTOCOL_INFO) { state -> readVersionInfo(this, state) }
            .onState(SessionState2.HANDLE_PROTOCOL_VERSION) { state -> handleProtocolVersion(this, state) }
    }

    override fun initStateMachine() {
        // A repeat call keeps the graph that already exists, so calling this more than once is
        // harmless.
        if (flowGraph != null) return

        // CONNECTED_WITH_SERVICES accepts only writeAppProtocol, while WRITE_APP_PROTOCOL,
        // READ_PROTOCOL_INFO and HANDLE_PROTOCOL_VERSION each also accept disconnect back to IDLE.
        val graph: FlowGraph<FlowContext> = Flow.from(SessionState2.IDLE).withTransitions(
            Flow.on(SessionEvent.connectedWithServices).to(SessionState2.CONNECTED_WITH_SERVICES).then(
                Flow.on(SessionEvent.writeAppProtocol).to(SessionState2.WRITE_APP_PROTOCOL).then(
                    Flow.on(SessionEvent.readProtocolInfo).to(SessionState2.READ_PROTOCOL_INFO).then(
                        Flow.on(SessionEvent.receivedProtocolInfo).to(SessionState2.HANDLE_PROTOCOL_VERSION).then(
                            Flow.on(SessionEvent.disconnect).to(SessionState2.IDLE)
                        ),
                        Flow.on(SessionEvent.disconnect).to(SessionState2.IDLE)
                    ),
                    Flow.on(SessionEvent.disconnect).to(SessionState2.IDLE)
                )
            )
        ).withAction(DefaultTransitionAction())
        flowGraph = graph
    }

    override fun handleBroadcast(intent: Intent) {
        when (intent.action) {
            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val dataString = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                logger.debug("Received data: ${dataString ?: "nulls"}")
                // Incoming data is used only while waiting for protocol info, and data arriving in
                // any other state is only logged.
                when (sessionState.state) {
                    SessionState2.READ_PROTOCOL_INFO -> {
                        // A null string or one shorter than 6 characters, such as "01ab", is
                        // rejected before any parsing is attempted.
                        if (dataString == null || dataString.length < 6) {
                            sessionState.fireEvent(SessionEvent.unexpectedResponse)
                            return
                        }

                        // runCatching turns a parse exception into a failed Result, so a malformed
                        // frame cannot escape the broadcast handler.
                        val parsedSession = runCatching { ParsedFrame(dataString, BleVersion.VERSION_BLE_2) }
                        // There is no return after this event, but getOrNull is null on failure,
                        // so the block below is skipped.
                        if (parsedSession.exceptionOrNull() != null) {
                            sessionState.fireEvent(SessionEvent.unexpectedResponse)
                        }

                        parsedSession.getOrNull()?.let {
                            sessionState.session = it
                            // The parsed frame is stored whatever its header, but only the header
                            // "01" advances the session to version handling.
                            if (it.header.compareTo("01") == 0) {
                                sessionState.fireEvent(SessionEvent.receivedProtocolInfo)
                            }
                        }
                    }
                    else -> {/* Do nothing */
                    }
                }
            }

            "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                // Discovery is ignored unless the process is running and the GATT connected flag
                // is set, which the ACTION_GATT_CONNECTED branch below does.
                if (!connectionStatus.running || !connectionStatus.connected) {
                    logger.warn(
                        "Triggered connectedWithServices when running: " +
                                "${connectionStatus.running} and connected: " +
                                connectionStatus.connected
                    )
                    return
                }
                logger.info("\u04ff Connected with services, elapsed: ${ElapsedTimer.elapsedSeconds()} sec")
                logger.debug("Triggering connectedWithServices when: ${sessionState.state.label}")
                sessionState.fireEvent(SessionEvent.connectedWithServices)
            }

            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" ->
                connectionStatus.connected = true

            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                // The connected flag is always cleared, but disconnect fires only outside IDLE, so
                // a drop while already idle reports nothing.
                connectionStatus.connected = false
                if (sessionState.state != SessionState2.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    // The exception is stored before the event so that handleDisconnect finds it
                    // and reports this code instead of the generic one.
                    sessionState.exception = JustinException(406)
                    sessionState.fireEvent(SessionEvent.disconnect)
                }
            }

            "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                // Only a write that finishes in WRITE_APP_PROTOCOL triggers the read; write
                // completions in other states are ignored.
                if (sessionState.state == SessionState2.WRITE_APP_PROTOCOL) {
                    sessionState.fireEvent(SessionEvent.readProtocolInfo)
                }
            }
        }
    }

    companion object {
        private fun writeAppProtocol(
            handler: SbapsSessionHandler,
            session: FlowContext,
        ) {
            // Get service
            val services: List<BluetoothGattService>? =
                handler.bleService.supportedGattServices
            // Zero services and two or more services both end the session here, and no exception
            // is set, unlike in readVersionInfo.
            if (services == null || services.size != 1) {
                // Just one service is allowed
                session.fireEvent(SessionEvent.disconnect)
                return
            }

            // Set write characteristic
            val gattService: BluetoothGattService = services[0]
            val writeCharacteristic: BluetoothGattCharacteristic =
                gattService.getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))

            // Write
            writeCharacteristic.value = listOf(Tlv(0L, byteArrayOf(0x01))).encodeTlvs()
            // A true result means only that the write was started; its completion arrives later as
            // ACTION_DATA_WRITE_FINISHED.
            if (!handler.bleService.writeCharacteristic(writeCharacteristic)) {
                handler.logger.debug("Write failed, calling disconnect")
                session.fireEvent(SessionEvent.disconnect)
                return
            }
            handler.logger.debug("SBAPS successfully activated: JustIN Mobile")
        }

        private fun readVersionInfo(
            handler: SbapsSessionHandler,
            session: FlowContext,
        ) {
            val services: List<BluetoothGattService>? =
                handler.bleService.supportedGattServices
            // Stores code 409 before disconnecting, so handleDisconnect reports that code and also
            // hands on the digital key.
            if (services == null || services.size != 1) {
                session.exception = JustinException(409)
                // Just one service allowed
                session.fireEvent(SessionEvent.disconnect)
                return
            }

            // Set read characteristic
            val gattService: BluetoothGattService = services[0]
            val readCharacteristic: BluetoothGattCharacteristic =
                gattService.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))

            // Read
            if (!handler.bleService.readCharacteristic(readCharacteristic)) {
                handler.logger.debug("Read failed, calling disconnect")
                session.fireEvent(SessionEvent.disconnect)
            } else {
                handler.logger.debug("Version info successfully read")
            }
        }

        private fun onServicesDiscovered(
            handler: SbapsSessionHandler,
            session: FlowContext,
        ) {
            handler.logger.debug("onServicesDiscovered")
            // Discovery needs no work of its own; it only moves the session on to the protocol
            // write.
            session.sendEvent(SessionEvent.writeAppProtocol)
        }

        private fun handleDisconnect(
            handler: SbapsSessionHandler,
            session: FlowContext,
        ) {
            // With code 409, or with code 406 while a key stack exists and is enabled, the current
            // key is reported along with the error. For example, code 406 with no keyHandler is
            // reported with a null key.
            val exception = handler.sessionState.exception
            if (exception != null) {
                // The current digital key is handed on only for these errors
                val needsDigitalKey =
                    exception.errorCode == 409
                            || (exception.errorCode == 406
                            && handler.keyHandler?.enabled == true)
                handler.reportError(
                    exception,
                    notifyError = true,
                    digitalKey = if (needsDigitalKey) handler.digitalKey else null
                )
                return
            }
            // A disconnect with no stored exception is reported as code 400, with notification
            // turned on.
            handler.reportError(JustinException(400), true)
        }

        private fun handleProtocolVersion(handler: SbapsSessionHandler, session: FlowContext) {
            val services = handler.bleService.supportedGattServices
            // Checks the single-service rule again, because the version handling below relies on
            // the same GATT service.
            if (services == null || services.size != 1) {
                session.exception = JustinException(409)
                session.fireEvent(SessionEvent.disconnect)
                return
            }

            handler.logger.debug("Handle protocol version. Device version: ${handler.sessionState.session?.value}")
            handler.resetSession()
            // A null or empty version, or one that StackFactory does not support, ends the session
            // with code 412.
            if (handler.sessionState.session?.value.isNullOrEmpty() ||
                !StackFactory.isSupportedVersion(handler.sessionState.session!!.value)
            ) {
                // Missing or unsupported version
                handler.logger.debug("Error managing received version")
                session.exception = JustinException(412)
                handler.logger.warn("${session.exception?.message}")
                session.fireEvent(SessionEvent.disconnect)
                return
            }

            handler.logger.debug("Finished Bluetooth Low Energy initialization")
            // The key is looked up by the installationId and unitId taken from the parsed frame's
            // payload, and a null payload passes nulls to the retriever.
            handler.digitalKey =
                handler.sessionState.session?.let {
                    handler.digitalKeyRetriever.retrieve(
                        DigitalKeyRetrieveParams(
                            installationId = it.payload?.installationId,
                            unitId = it.payload?.unitId,
                        )
                    )
                }
            if (handler.digitalKey == null) {
                handler.logger.debug("Got null digital key")
                session.exception = JustinException(402)
                session.fireEvent(SessionEvent.disconnect)
                return
            }
            // The stack is built for the device's version and shares this handler's BLE service,
            // retriever and connection status.
            handler.keyHandler =
                StackFactory.createStack(
                    version = handler.sessionState.session!!.value,
                    context = handler.context,
                    justinBleService = handler.bleService,
                    processCallback = handler.digitalKeyRetriever,
                    justinProcessStatus = handler.connectionStatus
                )
            // A null stack ends the session without storing an exception, so handleDisconnect
            // falls back to its generic code unless one was set earlier.
            if (handler.keyHandler == null) {
                session.fireEvent(SessionEvent.disconnect)
                return
            }
            // Passing the retrieved key hands the rest of the exchange over to the
            // version-specific stack.
            handler.keyHandler!!.onDigitalKey(handler.digitalKey!!)
        }

        /**
         * Registered for the IDLE state but does nothing, so reaching IDLE has no side effects
         * here.
         */
        private fun onIdle(
            session: FlowContext,
        ) {
        }

        /**
         * Registered for entry into CONNECTING and also does nothing.
         */
        private fun onConnecting(
            session: FlowContext,
        ) {}
    }
}
