/*
 * Drives the 0200 key exchange over BLE. The onDigitalKey method stores the key, builds a fresh
 * ProtocolStack, re-registers a broadcast receiver and enables indications on one characteristic.
 * Each hex string that arrives in a data-available broadcast goes through writeCommand, which
 * transforms it with the stack and writes the result to another characteristic of the single GATT
 * service. The connected and running flags live in the shared ConnectionState. A disconnect or any
 * writeCommand failure runs reset, which drops the stack and receiver and reports the key's audit
 * tag to the ProcessCallback.
 */
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

class StackCoordinatorV0200(
    context: Context,
    justinBleService: JustinBleService,
    private val processCallback: ProcessCallback,
    justinProcessStatus: ConnectionState
) : AbstractStackCoordinator(context, justinBleService, justinProcessStatus), DigitalKeyParser, StackCallback {
    /**
     * This is null until onDigitalKey runs and again after reset, and writeCommand treats null as
     * a protocol error (413).
     */
    private var stack: ProtocolStack? = null
    /**
     * Starts at 400 and is replaced by each onError call the stack makes.
     */
    private var errorCode = 400
    override fun getSupportedCommands(): Array<String> =
        arrayOf(StackFactory.VERSION_0200)

    private val logger = LoggerFactory.getLogger(StackCoordinatorV0200::class.java)

    /**
     * Enable the indication over the 0002 characteristic in order to get the response
     */
    private fun enableIndication() {
        val gattServices = bleService.supportedGattServices

        // With no services there is nothing to enable, so the method returns quietly; otherwise
        // only the first service is used.
        if (gattServices == null || gattServices.isEmpty()) {
            return
        }

        val gattService = gattServices!![0]
        val c = gattService.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
        bleService.enableCharacteristicNotification(c, true)
    }

    /**
     * Stop the task and clean the internal variables
     */
    private fun reset() {
        stack = null
        unregisterReceiver()
        // Because reset calls onKeyTagProcessed, each reset, including one caused by a disconnect,
        // ends with a success or error result sent to processCallback.
        onKeyTagProcessed()
        processStatus.connected = false
        processStatus.running = false
    }

    /**
     * Register service connection receiver
     */
    private fun registerReceiver() {
        // The receiver object is created once and reused; only its registration is repeated.
        if (receiver == null){
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A broadcast that arrives while running is false is reported as error 407 and
                    // otherwise ignored.
                    if (!processStatus.running) {
                        processCallback.onError(JustinException(407))
                        return
                    }
                    when (intent.action) {
                        "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                            val tmp = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                            if (tmp != null) {
                                logger.debug("Data received")
                                // Data received!
                                logger.debug("ACTION_DATA_AVAILABLE: $tmp")

                                // Each received hex message triggers the next write, so the
                                // exchange moves forward one message per broadcast.
                                writeCommand(tmp)
                            } else {
                                throw ProtocolException("StackCoordinator error: Received null data!")
                            }
                        }
                        "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> {
                            logger.debug("ACTION_GATT_CONNECTED received")
                            processStatus.connected = true
                        }
                        "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                            logger.debug("ACTION_GATT_DISCONNECTED received")
                            reset()
                        }

                        "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> logger.debug("Descriptor write received")
                        "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                            logger.debug("Data correctly written")
                            // The enabled flag goes false after a finished write and returns to
                            // true only in onDigitalKey.
                            enabled = false
                        }
                    }
                }
            }
        }
        context.registerReceiverCompat(receiver, StackFactory.createIntentFilter())
    }

    override fun stop() {
        super.stop()
        if (processStatus.running){
            reset()
        }
    }

    override fun onDigitalKey(digitalKey: DigitalKey) {
        this.digitalKey = digitalKey
        enabled = true
        stack = ProtocolStack(this, this)
        // Unregistering before registering keeps a receiver left from an earlier key from being
        // registered twice. The base class swallows the exception raised when nothing is
        // registered.
        unregisterReceiver()
        registerReceiver()
        enableIndication()
    }

    /**
     * Prepare de payload in order to be written over the 0003 characteristic
     * @param cmdHex
     */
    private fun writeCommand(cmdHex: String) {
        // Each failure is mapped to a code passed to onError and then ends the session through
        // reset: ProtocolException gives 413, KeyProcessException 412, InvalidKeyException2 402,
        // and anything else 413. For example, input "zz" fails the hex check and gives 413.
        try {
            if (stack == null) {
                throw ProtocolException("StackCoordinator error: NO stack initialized")
            }
            if (!HexCodec.isHex(cmdHex)) {
                throw ProtocolException("StackCoordinator error: Received non-hex data!")
            }
            val request = stack!!.transform(cmdHex.hexToBytes())

            val gattServices = bleService.supportedGattServices

            // The write happens only when exactly one GATT service is present; otherwise the
            // generic exception path reports 413.
            if (gattServices != null && gattServices.size == 1) {
                val gattService = gattServices[0]
                val c = gattService.getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
                c.value = request

                // A false result from writeCharacteristic is turned into a ProtocolException, so
                // it is reported as 413.
                if (!bleService.writeCharacteristic(c)){
                    throw ProtocolException("StackCoordinator error: Couldn't write Bluetooth Low Energy characteristic")
                }
            } else {
                throw Exception("Gatt service not found")
            }

        } catch (e: ProtocolException) {
            logger.error("Unrecoverable stack error: ${e.localizedMessage!!}")
            onError(413)
            reset()

        } catch (e: KeyProcessException) {
            logger.error("Unknown stack version identified")
            onError(412)
            reset()

        } catch (e: InvalidKeyException2) {
            logger.error("Invalid key: ${e.localizedMessage!!}")
            onError(402)
            reset()

        } catch (e: Exception) {
            logger.error("Unknown Bluetooth Low Energy error")
            onError(413)
            reset()
        }
    }

    override fun onKeyTagProcessed() {
        // Views the stored key as a TagContainer and reads the tag selected by
        // CommandTags.instance.elevenValue. Its bytes feed an AuditPayloadBuilder; results in the
        // ACCEPTED or REJECTED group go to onSuccess, and any other group becomes an error.
        val response = AuditPayloadBuilder((digitalKey as TagContainer?)
            ?.getKeyTag(ByteArrayKey(CommandTags.instance.elevenValue))!!.bytes)
        when (OpResult.getGroup(response.response.opResult)) {
            OpResult.Group.ACCEPTED, OpResult.Group.REJECTED -> processCallback.onSuccess(response)
            else -> processCallback.onError(OpResultErrors.toException(response.response.opResult))
        }
    }

    override fun onError(errorCode: Int) {
        this.errorCode = errorCode
    }

    override fun getKey(): DigitalKey? {
        return digitalKey
    }

    /**
     * Always throws; this coordinator receives keys only through onDigitalKey.
     */
    override fun parseKey(data: ByteArray): Pair<DigitalKey, Boolean> {
        throw UnsupportedOperationException("This version only supports non RW keys")
    }
}
