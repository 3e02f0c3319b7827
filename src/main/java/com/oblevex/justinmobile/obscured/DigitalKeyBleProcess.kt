/*
 * Runs one digital-key exchange over BLE as a chain of states: each state's callback writes to the
 * peripheral, and the broadcast receiver reads the reply and fires the next event. onDigitalKey
 * stores the key, registers the receiver, resets the shared session and sends enableIndication.
 * The descriptor-write broadcast then triggers the IDD/AT write, whose "03" reply carries a nonce.
 * The nonce is encrypted and written back, and the "05" reply leads to handleProcessOk. The
 * session holds the current state, the nonce (in name) and the final response (in key) across
 * callbacks and receiver calls, and both GATT disconnects and disconnect events end in
 * resetToIdle.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

/**
 * Responsible of driving the Digital Key BLE Process
 *
 * It has its own state machine that enables indications, writes the IDD and AT,
 * answers the random nonce with the signed random and reports the result
 *
 */
class DigitalKeyBleProcess(
  context: Context,
  justinBleService: JustinBleService,
  processCallback: ProcessCallback,
  justinProcessStatus: ConnectionState
) :
  AbstractStackCoordinator(context, justinBleService, justinProcessStatus) {
  private val logger: ILogger = LoggerFactory.getLogger(
    DigitalKeyBleProcess::class.java
  )
  private val processCallback: ProcessCallback
  private var stateMachine: StateMachine<NamedKeyState>? = null
  /**
   * Shared by the state callbacks and the receiver: name carries the nonce hex from the "03" reply
   * to the encryption step, and key carries the final ProcessResponse to handleProcessOk.
   */
  private var session: NamedKeyState = NamedKeyState()
  /**
   * Set true when an exchange starts, and false on ACTION_DATA_WRITE_FINISHED or on a GATT
   * disconnect.
   */
  private var isDataWriting = false

  init {
    this.processCallback = processCallback
    // The machine must exist before configureCallbacks, because callbacks are attached through
    // stateMachine?. and would be dropped on null.
    buildStateMachine()
    configureCallbacks()
  }

  private fun configureCallbacks() {
    // Requires exactly one GATT service and enables indications on one of its characteristics; the
    // ACTION_GATT_WROTE_DESCRIPTOR broadcast that follows is what advances to WRITE_IDD_AND_AT.
    stateMachine?.onState(FlowState.SessionState2.ENABLE_INDICATION, FlowAction { m ->
      logger.debug(String.format("CALLBACK RANDOM NONCE READ: %s", m?.name))
      val gattServices: List<BluetoothGattService>? = bleService.supportedGattServices
      if (gattServices != null && gattServices.size == 1) {
        val iddAtCharacteristic: BluetoothGattCharacteristic = gattServices[0].getCharacteristic(
          UUID.fromString(
            "B6E60002-E2E3-BC82-4C72-929D0D29CA17"
          )
        )
        if (bleService.enableCharacteristicIndication(iddAtCharacteristic, true)) {
          logger.debug("INDICATION SUCCESSFULLY ENABLED")
        } else {
          logger.debug("Impossible to enable indications, disconnecting...")
          m?.sendEvent(FlowState.SessionEvent.disconnect)
        }
      } else {
        logger.debug("GATT services not found, disconnecting...")
        m?.sendEvent(FlowState.SessionEvent.disconnect)
      }
    })?.onState(FlowState.SessionState2.WRITE_IDD_AND_AT, FlowAction { m ->
      val gattServices: List<BluetoothGattService>? = bleService.supportedGattServices
      val iddAtKeyId = KeyTagId(CommandTags.instance.iddAndAt())
      val keyTag: KeyTag? = digitalKey?.getKeyTag(iddAtKeyId)
      // Both the single GATT service and the IDD/AT key tag must be present, otherwise the session
      // disconnects.
      if (gattServices != null && gattServices.size == 1 && keyTag != null) {
        val iddAtCharacteristic: BluetoothGattCharacteristic = gattServices[0].getCharacteristic(
          UUID.fromString(
            "B6E60003-E2E3-BC82-4C72-929D0D29CA17"
          )
        )
        // parseByte reads "02" as decimal 2, so tag bytes AA BB are sent as 02 AA BB; the reply is
        // handled in the receiver's WRITE_IDD_AND_AT branch.
        iddAtCharacteristic.setValue(ByteArrayUtils.prepend(java.lang.Byte.parseByte("02"), keyTag.bytes))
        if (!bleService.writeCharacteristic(iddAtCharacteristic)) {
          m?.sendEvent(FlowState.SessionEvent.disconnect)
        }
        logger.debug("WROTE IDD AND AT: ${m?.state?.label}")
      } else {
        m?.sendEvent(FlowState.SessionEvent.disconnect)
      }
    })?.onState(FlowState.SessionState2.READ_RANDOM_NONCE, FlowAction(this::requestSignedRandom))
      ?.onState(FlowState.SessionState2.WRITE_SIGNED_RANDOM, FlowAction { m ->
      logger.debug("NOTIFICATION WROTE CALLBACK RECEIVED")
      val gattServices: List<BluetoothGattService>? = bleService.supportedGattServices
      // name holds the 32 hex characters of nonce that the receiver stored before sending
      // writeIddAndAtAck.
      val encryptionTag = m?.name
      if (gattServices != null && gattServices.size == 1 && encryptionTag != null) {
        val iddAtCharacteristic: BluetoothGattCharacteristic = gattServices[0].getCharacteristic(
          UUID.fromString(
            "B6E60003-E2E3-BC82-4C72-929D0D29CA17"
          )
        )
        val signingKeyId = KeyTagId(CommandTags.instance.randomSigning())
        val key: KeyTag? = digitalKey?.getKeyTag(signingKeyId)
        if (key != null) {
          val aesKey: ByteArray = key.bytes
          // The nonce hex becomes bytes and is AES-CBC encrypted, with the random-signing key tag
          // bytes as key; a 32-character nonce gives 16 input bytes.
          val encryptedRandom: ByteArray = AesCipher.encrypt(
            Helper.hexToBytes(encryptionTag),
            aesKey,
            AesCipher.iv(),
            AesCipher.Mode.CBC
          )
          // Sent as byte 4 followed by the ciphertext; the receiver's WRITE_SIGNED_RANDOM branch
          // handles the answer.
          val value = ByteArrayUtils.prepend(java.lang.Byte.parseByte("04"), encryptedRandom)
          iddAtCharacteristic.setValue(value)
          if (!bleService.writeCharacteristic(iddAtCharacteristic)) {
            m?.sendEvent(FlowState.SessionEvent.disconnect)
          }
          logger.debug("ENCRYPTED RANDOM WROTE")
        }
      } else {
        m?.sendEvent(FlowState.SessionEvent.disconnect)
      }
    })?.onState(FlowState.SessionState2.PROCESS_OK, FlowAction(this::handleProcessOk))
      ?.onEvent(FlowState.SessionEvent.disconnect, FlowAction { this.onDisconnect(it) })
  }

  private fun shouldReportKey(): Boolean = enabled

  /**
   * The IDLE check makes repeated disconnect signals report error 406 only once per exchange; the
   * key goes to the error callback only when shouldReportKey is true.
   */
  private fun resetToIdle() {
    if (session.state !== FlowState.SessionState2.IDLE) {
      session.state = FlowState.SessionState2.IDLE
      unregisterReceiver()
      processCallback.onError(
        JustinException(406),
        if (shouldReportKey()) digitalKey else null
      )
    }
  }

  private fun buildStateMachine() {
    if (stateMachine != null)
      return
    // Each then(...) lists the exits of the state just entered, giving the path IDLE,
    // ENABLE_INDICATION, WRITE_IDD_AND_AT, WRITE_SIGNED_RANDOM, PROCESS_OK; each of the four
    // non-idle states has a disconnect exit back to IDLE.
    stateMachine = TransitionBuilder.from(FlowState.SessionState2.IDLE)
      .transitions(
        TransitionBuilder
          .on(FlowState.SessionEvent.enableIndication)
          .to(FlowState.SessionState2.ENABLE_INDICATION)
          .then(
            TransitionBuilder
              .on(FlowState.SessionEvent.writeIddAndAt)
              .to(FlowState.SessionState2.WRITE_IDD_AND_AT)
              .then(
                TransitionBuilder
                  .on(FlowState.SessionEvent.writeIddAndAtAck)
                  .to(FlowState.SessionState2.WRITE_SIGNED_RANDOM)
                  .then(
                    TransitionBuilder
                      .on(FlowState.SessionEvent.writeRandomSignedAck)
                      .to(FlowState.SessionState2.PROCESS_OK)
                      .then(TransitionBuilder.on(FlowState.SessionEvent.disconnect)
                        .to(FlowState.SessionState2.IDLE)),
                    TransitionBuilder
                      .on(FlowState.SessionEvent.unexpectedResponse)
                      .to(FlowState.SessionState2.IDLE),
                    TransitionBuilder
                      .on(FlowState.SessionEvent.disconnect)
                      .to(FlowState.SessionState2.IDLE)
                  ),
                TransitionBuilder
                  .on(FlowState.SessionEvent.disconnect)
                  .to(FlowState.SessionState2.IDLE)
              ),
            TransitionBuilder
              .on(FlowState.SessionEvent.disconnect)
              .to(FlowState.SessionState2.IDLE)
          )
      ).build(DefaultTransitionAction())

  }

  private fun registerReceiver() {
    // The receiver object is created once and reused, but it is registered on every call;
    // onDigitalKey unregisters it just before calling this.
    if (receiver == null) {
      receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          // Broadcasts that arrive while the process is not running report error 407 and are
          // otherwise ignored.
          if (!processStatus.running) {
            processCallback.onError(JustinException(407))
            return
          }
          val action = intent.action
          when (action) {
            "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
              this@DigitalKeyBleProcess.isDataWriting = false
              logger.debug("ACTION_DATA_WRITE_FINISHED")
            }
            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
              var data: String? = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
              logger.debug("ACTION_DATA_AVAILABLE: $data when ${session.state}")
              when (session.state) {
                FlowState.SessionState2.WRITE_IDD_AND_AT -> {
                  // Expects 34 hex characters, "03" plus 32 characters (16 bytes) of nonce;
                  // anything else fires unexpectedResponse.
                  if (!(data != null && data.length == 34 && data.substring(
                      0,
                      2
                    ) == "03")
                  ) {
                    session.sendEvent(FlowState.SessionEvent.unexpectedResponse)
                  } else {
                    // Extract random nonce
                    val randomNonce = data.substring(2)
                    session.name = randomNonce
                    session.sendEvent(FlowState.SessionEvent.writeIddAndAtAck)
                  }
                }
                FlowState.SessionState2.WRITE_SIGNED_RANDOM -> {
                  // The nonce is taken and cleared before any check, so even an empty message
                  // consumes it and a later reply in this state gets no tag-2 TLV.
                  val nonce = session.name
                  session.name = null
                  // Null or empty data leaves the state unchanged and waits for another broadcast.
                  if (data == null || data.isEmpty()) {
                    return
                  }
                  // The reply layout is "05", one status byte in hex, then optional hex TLVs;
                  // other prefixes or a non-hex status send no event.
                  if (data.length >= 4 && data.substring(0, 2) == "05") {
                    val statusHex = data.substring(2, 4)
                    val status: Byte? =
                      if (Helper.isHex(statusHex)) Helper.hexToByte(statusHex) else null
                    if (status != null) {
                      var audits: ByteArray? = null
                      val values = mutableListOf<Tlv>()
                      // TLVs are parsed only when at least one byte follows the status, that is, 6
                      // or more characters.
                      if (data.length >= 6) {
                        try {
                          // skip the opcode and the status byte
                          val tlvs = data.substring(4)
                          // Parse TLV params and add mandatory data
                          val qrls :List<Tlv> = Helper.hexToBytes(
                            tlvs).decodeTlvs()
                          for (tlv in qrls)
                            when (tlv.tagNumber) {
                              1L -> {
                                // A tag-1 TLV with a 16-byte value is kept together with a new
                                // tag-2 TLV holding the first 13 bytes (26 hex characters) of the
                                // nonce; audits is re-encoded from the growing list on each such
                                // match.
                                if ((nonce?.length ?: 0) >= 26 && tlv.valueLength == 16 && nonce != null) {
                                  val am = nonce.substring(0, 26)
                                  val tlvAuditDate =
                                    Tlv(2, am.run { Helper.hexToBytes(this) })
                                  values.add(tlv)
                                  values.add(tlvAuditDate)
                                  audits =
                                    values.encodeTlvs()
                                }
                              }
                            }

                        } catch (e: Exception) {
                          // A parse failure only drops the audits; the status byte is still
                          // reported.
                          logger.error("Error parsing audits: ${e.localizedMessage}")
                        }
                      }
                      // For data "0500", barr is [0x00]; with a matching tag-1 TLV, barr is 0x00
                      // followed by the encoded tag-1 and tag-2 TLVs.
                      val barr = audits?.let { ByteArrayUtils.prepend(status, it) } ?: byteArrayOf(
                        status
                      )
                      session.key = ProcessResponse(barr)
                      session.sendEvent(FlowState.SessionEvent.writeRandomSignedAck)

                    }
                  }
                }
              }
            }
            "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> {
              logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received")
              // The descriptor write started in ENABLE_INDICATION is the cue to send the IDD/AT.
              session.sendEvent(FlowState.SessionEvent.writeIddAndAt)
            }
            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
              logger.debug("ACTION_GATT_DISCONNECTED received")
              processStatus.connected = false
              this@DigitalKeyBleProcess.isDataWriting = false
              // A GATT disconnect goes straight to resetToIdle without a state-machine event.
              resetToIdle()
            }
            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> {
              processStatus.connected = true
            }
          }
        }
      }
    }
    context.registerReceiverCompat(receiver, StackFactory.createIntentFilter())
  }

   override fun stop() {
    super.stop()
    // Sets IDLE directly rather than through resetToIdle, so stopping reports no 406 error.
    session.state = FlowState.SessionState2.IDLE
  }

   private fun onDisconnect(m : NamedKeyState?) {
    resetToIdle()
    // Cleared after resetToIdle so the error callback can still receive the key.
    digitalKey = null
  }

  override fun getSupportedCommands(): Array<String> {
    return arrayOf("0100")
  }

  /**
   * Starts each exchange: the receiver is re-registered and the session reset before the machine
   * starts, so the first broadcasts see the new state.
   */
  override fun onDigitalKey(key: DigitalKey) {
    digitalKey = key
    isDataWriting = true
    unregisterReceiver()
    registerReceiver()
    session.reset()
    session.state = FlowState.SessionState2.IDLE
    stateMachine?.start(session)
    session.sendEvent(FlowState.SessionEvent.enableIndication)
  }

  private fun requestSignedRandom(m: NamedKeyState) {
    m.fireEvent(FlowState.SessionEvent.writeRandomSigned)
  }

  private fun handleProcessOk(m: NamedKeyState) {
    logger.debug("ENTER PROCESS_OK")
    // A missing key or response maps to UNKNOWN_RESULT and goes to onError.
    val result = m.key?.response?.let { OpResult.getGroup(it.opResult) }
      ?: OpResult.Group.UNKNOWN_RESULT
    // REJECTED is also reported through onSuccess; m.key is non-null here because a null key
    // yields UNKNOWN_RESULT.
    if (result == OpResult.Group.ACCEPTED || result == OpResult.Group.REJECTED) {
      processCallback.onSuccess(m.key!!)
    } else {
      processCallback.onError(
        OpResultMapper.toException(
          m.key?.response?.opResult
        )
      )
    }
    // Ends the exchange by dropping the receiver, clearing running, and resetting the session and
    // key for the next onDigitalKey.
    unregisterReceiver()
    processStatus.running = false
    session.state = FlowState.SessionState2.IDLE
    digitalKey = null
  }
}
