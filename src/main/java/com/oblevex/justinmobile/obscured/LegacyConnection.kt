/*
 * Runs the BLE session for one device through a state machine driven by GATT broadcasts: a
 * connected broadcast sets a flag, service discovery moves IDLE to CONNECTED_WITH_SERVICES, which
 * at once moves to READ_PROTOCOL_INFO and reads one characteristic; a six-character reply with
 * header "01" moves to HANDLE_PROTOCOL_VERSION, where the version is checked, a digital key is
 * fetched and a stack from StackFactory receives it. Each state can return to IDLE on disconnect,
 * whose handler reports the stored exception. initStateMachine must run before registerHandlers,
 * which dereferences flowGraph.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.obscured.BleVersion.VERSION_BLE_1
import com.oblevex.justinmobile.obscured.BleSessionState.SessionEvent.connectedWithServices
import com.oblevex.justinmobile.obscured.BleSessionState.SessionEvent.disconnect
import com.oblevex.justinmobile.obscured.BleSessionState.SessionEvent.readProtocolInfo
import com.oblevex.justinmobile.obscured.BleSessionState.SessionEvent.receivedProtocolInfo
import com.oblevex.justinmobile.obscured.BleSessionState.SessionEvent.unexpectedResponse
import com.oblevex.justinmobile.obscured.BleSessionState.SessionState2.CONNECTED_WITH_SERVICES
import com.oblevex.justinmobile.obscured.BleSessionState.SessionState2.CONNECTING
import com.oblevex.justinmobile.obscured.BleSessionState.SessionState2.HANDLE_PROTOCOL_VERSION
import com.oblevex.justinmobile.obscured.BleSessionState.SessionState2.IDLE
import com.oblevex.justinmobile.obscured.BleSessionState.SessionState2.READ_PROTOCOL_INFO
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

internal class LegacyConnection(
    context: Context,
    justinBleService: JustinBleService,
    justinBluetoothDevice: ScanResult2
) : BaseBleSession(context, justinBleService, justinBluetoothDevice) {

    private val logger = LoggerFactory.getLogger(LegacyConnection::class.java)

    /**
     * Builds the graph only once; later calls keep the existing flowGraph. Each nested transit
     * hangs off the state before it, and every non-idle state gets a disconnect edge back to IDLE.
     */
    override fun initStateMachine() {
        if (flowGraph == null) {
            flowGraph = FlowGraphBuilder.from(IDLE)
                .transit(
                    FlowGraphBuilder.on(connectedWithServices).to(CONNECTED_WITH_SERVICES).transit(
                        FlowGraphBuilder.on(readProtocolInfo).to(READ_PROTOCOL_INFO).transit(
                            FlowGraphBuilder.on(receivedProtocolInfo).to(HANDLE_PROTOCOL_VERSION).transit(
                                FlowGraphBuilder.on(disconnect).to(IDLE)
                            ),
                            FlowGraphBuilder.on(disconnect).to(IDLE)
                        ),
                        FlowGraphBuilder.on(disconnect).to(IDLE)
                    )
                )
                .withAction(DefaultTransitionAction())
        }
    }

    /**
     * Binds state and event actions to the graph; needs flowGraph already set by initStateMachine,
     * or the dereference throws.
     */
    override fun registerHandlers() {
        flowGraph!!
            .onState(
                IDLE,
                FlowAction { sessionState: SessionState2 ->
                    onIdle(
                        sessionState
                    )
                }
            )
            .onEvent(disconnect) { event ->
                onDisconnect(
                    event as DisconnectEvent
                )
            }
            .onStateExit(
                CONNECTING,
                FlowAction { sessionState: SessionState2 ->
                    onConnecting(
                        sessionState
                    )
                }
            )
            .onState(
                CONNECTED_WITH_SERVICES,
                FlowAction { sessionState: SessionState2 -> onConnectedWithServices(sessionState) }
            )
            .onState(
                READ_PROTOCOL_INFO,
                object : FlowAction<SessionState2> {
                    override fun execute(context: SessionState2) {
                        logger.debug("READ_PROTOCOL_INFO")
                        val gattServices = bleService.supportedGattServices
                        // The characteristic is only looked up when exactly one GATT service was
                        // discovered; a null list, zero or several services set error code 409 and
                        // disconnect.
                        if (gattServices != null && gattServices.size == 1) {
                            val characteristic = gattServices[0]
                                .getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
                            // A read that cannot be started disconnects without setting an
                            // exception here; a started read only logs, and the reply arrives
                            // later as ACTION_DATA_AVAILABLE in handleBroadcast.
                            if (!bleService.readCharacteristic(characteristic)) {
                                context.sendEvent(disconnect)
                            } else {
                                logger.debug(VERSION_INFO_READ_SUCCESS)
                            }
                        } else {
                            logger.debug(NO_SERVICES_FOUND_ERROR)
                            context.exception = JustinException(409)
                            context.sendEvent(disconnect)
                        }
                    }
                }
            )
            .onState(
                HANDLE_PROTOCOL_VERSION,
                object : FlowAction<SessionState2> {
                    override fun execute(flowContextGetVersion: SessionState2) {
                        logger.debug("HANDLE_PROTOCOL_VERSION")
                        logger.debug("Device version: " + sessionState.session?.value)
                        resetSession()
                        // The frame stored by handleBroadcast must carry a non-empty version that
                        // StackFactory supports; otherwise error code 412 is set, logged, and the
                        // session disconnects.
                        if (sessionState.session?.value.isNullOrEmpty() ||
                            !StackFactory.isSupportedVersion(sessionState.session!!.value)
                        ) {
                            logger.debug(ERROR_MANAGING_RECEIVED_VERSION)
                            flowContextGetVersion.exception =
                                JustinException(412)
                            logger.warn(flowContextGetVersion.exception!!.message!!)
                            flowContextGetVersion.sendEvent(disconnect)
                        } else {
                            // The key is looked up by the installation and unit ids in the stored
                            // frame's payload; a missing session gives a null key.
                            digitalKey = sessionState.session?.let { session ->
                                digitalKeyRetriever.retrieve(
                                    DigitalKeyRetrieveParams(
                                        session.payload?.installationId,
                                        session.payload?.unitId
                                    )
                                )
                            }
                            // No key for these ids ends the session with error code 402 before any
                            // stack is built.
                            if (digitalKey == null) {
                                logger.debug("Got null digital key")
                                flowContextGetVersion.exception =
                                    JustinException(402)
                                flowContextGetVersion.sendEvent(disconnect)
                            } else {
                                // The stack is built for the received version with the shared
                                // connectionStatus; a null result disconnects without setting an
                                // exception, and only a non-null handler is given the key.
                                keyHandler = StackFactory.createStack(
                                    sessionState.session?.value!!,
                                    context,
                                    bleService,
                                    digitalKeyRetriever,
                                    connectionStatus
                                )
                                if (keyHandler == null) {
                                    flowContextGetVersion.sendEvent(disconnect)
                                    return
                                }
                                keyHandler!!.onDigitalKey(digitalKey!!)
                            }
                        }
                    }
                }
            )
    }

    /**
     * Turns GATT broadcasts into connection flags and state-machine events; any other action is
     * ignored.
     */
    override fun handleBroadcast(intent: Intent) {
        val action = intent.action
        logger.debug("Action: $action State: ${sessionState.state}")
        if ("com.oblevex.bluetooth.ACTION_GATT_CONNECTED" == action) {
            connectionStatus.connected = true
        } else if ("com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" == action) {
            // Services only advance the session when a connected broadcast came first and the
            // connection is running; otherwise the broadcast is only logged.
            if (connectionStatus.running && connectionStatus.connected) {
                logger.debug("Triggering connectedWithServices when: " + sessionState.state.label)
                sessionState.sendEvent(connectedWithServices)
            } else {
                logger.warn("Triggered connectedWithServices when running: ${connectionStatus.running} and connected: ${connectionStatus.connected}")
            }
        } else if ("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" == action) {
            connectionStatus.connected = false
            // A disconnect while already IDLE only clears the flag; in any other state error code
            // 406 is stored so onDisconnect can report it.
            if (sessionState.state !== IDLE) {
                logger.debug("ACTION_GATT_DISCONNECTED received")
                sessionState.exception = JustinException(
                    406
                )
                sessionState.sendEvent(disconnect)
            }
        } else if ("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" == action) {
            val rawResponse = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
            logger.debug("Received data: $rawResponse ${LegacyConnection::class.java.name}")

            // Data is only treated as protocol info while waiting for it; anything arriving in
            // another state is logged and dropped.
            if (sessionState.state === READ_PROTOCOL_INFO) {
                // The reply must be exactly six characters; a null or other-length string, or one
                // ParsedFrame rejects, sends unexpectedResponse.
                if (rawResponse == null || rawResponse.length != 6) {
                    sessionState.sendEvent(unexpectedResponse)
                } else {
                    Result.runCatching {
                        ParsedFrame(rawResponse, VERSION_BLE_1)
                    }.onFailure {
                        sessionState.sendEvent(unexpectedResponse)
                    }.getOrNull()?.also {
                        // The parsed frame is stored even when its header is not "01", but only
                        // header "01" moves the session on to HANDLE_PROTOCOL_VERSION.
                        sessionState.session = it

                        if (it.header == "01") {
                            sessionState.sendEvent(receivedProtocolInfo)
                        }
                    }
                }
            } else {
                logger.debug("New data and not in READ_PROTOCOL_INFO")
                // Ignore
            }
        }
    }

    /**
     * Reports the stored exception, or error code 400 when none was set, and passes the current
     * digitalKey only when a retry applies.
     */
    private fun onDisconnect(event: DisconnectEvent) {
        val exception = sessionState.exception
        if (exception != null) {
            // Retry is chosen for code 409, or for 406 while keyHandler is enabled; for example
            // 406 with no keyHandler gives null == true, which is false, so no key is passed.
            val retry =
                exception.errorCode == 409 ||
                    (
                        exception.errorCode == 406 &&
                            keyHandler?.enabled == true
                        )
            reportError(exception, true, if (retry) digitalKey else null)
        } else {
            reportError(JustinException(400), true)
        }
    }

    @Throws(FlowLogicException::class)
    private fun onConnectedWithServices(l: SessionState2) {
        logger.debug("CONNECTED AND GOT SERVICES")
        l.triggerEvent(readProtocolInfo)
    }

    /**
     * IDLE and CONNECTING have handlers registered but take no action.
     */
    private fun onIdle(l: SessionState2) {
        // Nothing to do in this state
    }

    private fun onConnecting(l: SessionState2) {
        // Nothing to do in this state
    }

    /**
     * Log messages shared by the handlers above.
     */
    companion object {
        private const val VERSION_INFO_READ_SUCCESS = "VERSION INFO SUCCESSFULLY READ"
        private const val NO_SERVICES_FOUND_ERROR = "NO_SERVICES_FOUND_ERROR"
        private const val ERROR_MANAGING_RECEIVED_VERSION = "Error managing received version"
    }
}
