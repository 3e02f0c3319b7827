/*
 * Runs Bluetooth LE advertising for a connection manager. isAutoConnect starts a countdown timer
 * and one connectable advertisement per configured channel. When background scanning is enabled,
 * it also starts a second, non-connectable set with a 60-second timeout per channel. doConnect
 * cancels the timer and stops both sets, so it undoes what isAutoConnect started. Started
 * callbacks are kept in two lists because stopping an advertisement needs the same callback object
 * that started it. Start results and stops feed into the base class's GATT methods.
 */
package app.keystore

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.util.AdvertisementErrorCodeUtils
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.mobilekeys.common.tools.StringUtils
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * Implements Callback2 so it can pass itself to the CountdownTimer built in init.
 */
internal class BleAdvertiser(
    context: Context,
    deviceHandle: BleDeviceHandle,
    bleSettings: AdvertiseConfig,
    scanEnvironment: ScanEnvironment,
    retryPolicy: GattController
) : BleConnectionManager(
    deviceHandle, context, bleSettings, scanEnvironment, retryPolicy
), Callback2<Any> {

    private val handler: CountdownTimer<Any>
    /**
     * Filled by the advertiser getter on first use and null until then.
     */
    private var leAdvertiser: BluetoothLeAdvertiser? = null
    /**
     * Connectable callbacks, one per channel, kept so stopConnectableAdvertising can hand each
     * back to stopAdvertising.
     */
    private var callbacks: List<AdvertiseCallback>
    /**
     * Timed callbacks; this stays empty when background scanning was off, so stopping it then does
     * nothing.
     */
    private var timedCallbacks: List<AdvertiseCallback>


    init {
        this.handler = CountdownTimer(deviceHandle, this, TIMEOUT_MILLIS)
        this.callbacks = emptyList()
        this.timedCallbacks = emptyList()
    }

    companion object {

        private val LOG = LoggerFactory.getLogger(BleAdvertiser::class.java)

        /**
         * 10 minutes is 600000 ms, the countdown given to the timer.
         */
        private val TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10)


    }

    /**
     * Cancels the timer before stopping both advertisement sets, so the timeout can no longer call
     * onResult; it always returns true.
     */
    override fun doConnect(): Boolean {
        handler.cancel()
        stopConnectableAdvertising()
        stopTimedAdvertising()
        return true
    }

    override fun isReadyToConnect(): Boolean {
        return BleSupportHelper.isBleEnabled(this.context, true)
    }

    /**
     * Timer expiry restarts the connection only while a connect is in progress; otherwise the call
     * has no effect.
     */
    override fun onResult(parameter: Any?) {
        if (isConnectInProgress()) {
            restartConnection()
        }
    }

    private fun startTimedAdvertising() {
        val bleSettings: AdvertiseConfig = getRetryPolicy()
        val adapter: BluetoothAdapter = bluetoothManager.adapter
        adapter.setName(bleSettings.endpointUrl)

        // These advertisements are not connectable, and the stack ends each one after 60000 ms.
        // Mode and power come from mtuSize and writeDelayMillis as they stand.
        val callbacks = bleSettings.channels.map { pos ->

            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(bleSettings.mtuSize)
                .setConnectable(false)
                .setTimeout(60000)
                .setTxPowerLevel(bleSettings.writeDelayMillis)
                .build()

            // Channels differ only in the UUID derived from pos.
            val data = buildAdvertiseData(bleSettings, pos)


            TimedStartCallback().also {
                advertiser!!.startAdvertising(settings, data, it)
            }
        }

        timedCallbacks = callbacks
    }

    private fun stopTimedAdvertising() {
        timedCallbacks.forEach {
            advertiser?.stopAdvertising(it)
        }
        super.resetGatt()
    }

    // iBeacon layout: type/length, proximity UUID, major/minor, measured power
    private fun buildAdvertiseData(bleSettings: AdvertiseConfig, channelId: Int): AdvertiseData {
        // The 23 bytes hold two header bytes, the UUID bytes, up to four keyAlias bytes and one
        // trailer byte. With 16 UUID bytes this is 2+16+4+1 = 23, and any extra byte would throw
        // BufferOverflowException.
        val manufacturerData = ByteBuffer.allocate(23)

        manufacturerData.put(0x02.toByte())
        manufacturerData.put(0x15.toByte())


        val uuid = UuidUtils.createUuidForRange(bleSettings.deviceName, channelId)
        val uuidData = uuidToBytes(uuid)

        uuidData.forEach { b -> manufacturerData.put(b) }

        // Only the first four decoded bytes are used. If fewer decode, the trailer byte moves
        // forward and the tail stays zero, because array() returns the whole backing array.
        HexUtils.toBytes(bleSettings.keyAlias).take(4).forEach { b ->
            manufacturerData.put(
                b
            )
        }
        manufacturerData.put(0xB5.toByte())

        return AdvertiseData.Builder()
            .addManufacturerData(
                0x4C,
                manufacturerData.array()
            ).build()
    }

    private fun startConnectableAdvertising() {
        val bleSettings = getRetryPolicy()

        // The name changes only when endpointUrl has text, and the same test below decides whether
        // the name is included.
        if (!bleSettings.endpointUrl.isNullOrEmpty()) {
            val adapter = this.bluetoothManager.getAdapter()
            adapter.setName(bleSettings.endpointUrl)
        }

        // These have no timeout, so each runs until stopConnectableAdvertising.
        callbacks = bleSettings.channels.map { channelId ->
            val settings: AdvertiseSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(bleSettings.mtuSize)
                .setConnectable(true)
                .setTxPowerLevel(bleSettings.writeDelayMillis)
                .build()
            // Each channel gets its own service UUID built from characteristicId.
            val uuid = UuidUtils.createUuid(
                bleSettings.characteristicId,
                channelId
            )

            val dataBuilder = AdvertiseData.Builder()
                .setIncludeDeviceName(!StringUtils.isEmpty(bleSettings.endpointUrl))
                .setIncludeTxPowerLevel(true)
                .addServiceUuid(
                    ParcelUuid(uuid)
                )

            val callback = ConnectableStartCallback()

            // Legacy mode puts the short encoding in the main advertisement. Otherwise the longer
            // encoding goes into a separate scan response, leaving the main packet with name, TX
            // power and service UUID.
            if (bleSettings.isLegacyMode) {
                val servicedata = UuidUtils.encodeShortAdvertisement(
                    openingTypes = bleSettings.openingTypes,
                    scanMode = bleSettings.scanMode,
                )

                dataBuilder.addManufacturerData(
                    bleSettings.advertiseMode,
                    servicedata
                )


                val data = dataBuilder.build()
                LOG.debug(
                    "advertisement uuid=$uuid, data=${HexUtils.toHex(servicedata)}"
                )
                advertiser!!.startAdvertising(settings, data, callback);
            } else {
                val data = dataBuilder.build()

                val servicedata = UuidUtils.encodeAdvertisement(
                    openingTypes = bleSettings.openingTypes,
                    scanMode = bleSettings.scanMode,
                    batchSize = bleSettings.batchSize,
                    txPower = bleSettings.txPower,
                    retryCount = bleSettings.retryCount,
                    enabled = bleSettings.isEnabled,
                    pairingRequired = bleSettings.isPairingRequired,
                    legacyMode = bleSettings.isLegacyMode,
                    secureMode = bleSettings.isSecureMode,
                    rssiThreshold = bleSettings.rssiThreshold,
                    linkSupervisionTimeout = bleSettings.connectionPriority2
                )

                LOG.debug(
                    "advertisement uuid=$uuid, data=${HexUtils.toHex(servicedata)}"
                )

                val scanResponse = AdvertiseData.Builder()
                    .addManufacturerData(getRetryPolicy().advertiseMode, servicedata)
                    .build()

                advertiser!!.startAdvertising(
                    settings, data, scanResponse, callback
                )
            }

            // The map gathers these into callbacks for the later stop.
            callback
        }

    }

    /**
     * Stops connectable advertising first, then calls closeGatt.
     */
    private fun stopConnectableAdvertising() {
        callbacks.forEach {
            advertiser?.stopAdvertising(it)
        }
        super.closeGatt()
    }

    /**
     * Starts the timeout before advertising, so a connect still in progress after ten minutes is
     * restarted; it always returns true.
     */
    override fun isAutoConnect(): Boolean {
        handler.start()
        startConnectableAdvertising()
        if (getRetryPolicy().isBackgroundScanEnabled) {
            startTimedAdvertising()
        }
        return true
    }

    /**
     * Looks up the platform advertiser once and caches it. When the adapter yields none, it throws
     * IllegalStateException instead of returning null, so the !! at call sites never meets null.
     */
    private val advertiser: BluetoothLeAdvertiser?
        get() {
            val existing = leAdvertiser
            if (existing != null) return existing
            val adapter = bluetoothManager.adapter
            val result = adapter.bluetoothLeAdvertiser
                ?: throw IllegalStateException(
                    StringDecoder2.decode(
                        "",
                        (CharMasks.leadMask() xor 0xc160dc12.toInt()).toChar(),
                        (CharMaskSeeds.trailMask() xor 0x478fad1c).toChar()
                    )
                )
            leAdvertiser = result
            return result
        }

    /**
     * Reports connectable starts: a failure logs and calls refreshGatt, and a success calls
     * resetGatt.
     */
    inner class ConnectableStartCallback : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            LOG.error(
                "start advertise failed: {}",
                AdvertisementErrorCodeUtils.asString(errorCode)
            )
            this@BleAdvertiser.refreshGatt()
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            this@BleAdvertiser.resetGatt()
            LOG.debug("advertisement started: {}", settingsInEffect)
        }
    }

    /**
     * Kept apart from ConnectableStartCallback so timed starts report into other base-class hooks:
     * clearGattCache on failure and disconnectGatt on success.
     */
    inner class TimedStartCallback : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            LOG.error(
                "start advertise failed: {}",
                AdvertisementErrorCodeUtils.asString(errorCode)
            )
            this@BleAdvertiser.clearGattCache()
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            this@BleAdvertiser.disconnectGatt()
            LOG.debug("advertisement started: {}", settingsInEffect)
        }
    }

}
