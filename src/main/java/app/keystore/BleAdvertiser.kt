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

internal class BleAdvertiser(
    context: Context,
    deviceHandle: BleDeviceHandle,
    bleSettings: BleSettings,
    scanEnvironment: ScanEnvironment,
    retryPolicy: RetryPolicy
) : AdvertiserBase(
    deviceHandle, context, bleSettings, scanEnvironment, retryPolicy
), Callback2<Any> {

    private val handler: CountdownTimer<Any>
    private var leAdvertiser: BluetoothLeAdvertiser? = null
    private var callbacks: List<AdvertiseCallback>
    private var timedCallbacks: List<AdvertiseCallback>


    init {
        this.handler = CountdownTimer(deviceHandle, this, TIMEOUT_MILLIS)
        this.callbacks = emptyList()
        this.timedCallbacks = emptyList()
    }

    companion object {

        private val LOG = LoggerFactory.getLogger(BleAdvertiser::class.java)

        private val TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10)


    }

    override fun doConnect(): Boolean {
        handler.cancel()
        stopConnectableAdvertising()
        stopTimedAdvertising()
        return true
    }

    override fun isReadyToConnect(): Boolean {
        return BleSupportHelper.isBleEnabled(this.context, true)
    }

    override fun onResult(parameter: Any?) {
        if (isConnectInProgress()) {
            restartConnection()
        }
    }

    private fun startTimedAdvertising() {
        val bleSettings: BleSettings = getBleSettings()
        val adapter: BluetoothAdapter = bluetoothManager.adapter
        adapter.setName(bleSettings.getEndpointUrl())

        val callbacks = bleSettings.getChannels().map { pos ->

            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(bleSettings.getMtuSize())
                .setConnectable(false)
                .setTimeout(60000)
                .setTxPowerLevel(bleSettings.getWriteDelayMillis())
                .build()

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
    private fun buildAdvertiseData(bleSettings: BleSettings, channelId: Int): AdvertiseData {
        val manufacturerData = ByteBuffer.allocate(24)

        manufacturerData.put(0x02.toByte())
        manufacturerData.put(0x15.toByte())


        val uuid = UuidUtils.createUuidForRange(bleSettings.getDeviceName(), channelId)
        val uuidData = uuidToBytes(uuid)

        uuidData.forEach { b -> manufacturerData.put(b) }

        HexUtils.toBytes(bleSettings.getKeyAlias()).take(4).forEach { b ->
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
        val bleSettings = getBleSettings()

        if (!bleSettings.getEndpointUrl().isNullOrEmpty()) {
            val adapter = this.bluetoothManager.getAdapter()
            adapter.setName(bleSettings.getEndpointUrl())
        }

        callbacks = bleSettings.getChannels().map { channelId ->
            val settings: AdvertiseSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(bleSettings.getMtuSize())
                .setConnectable(true)
                .setTxPowerLevel(bleSettings.getWriteDelayMillis())
                .build()
            val uuid = UuidUtils.createUuid(
                bleSettings.getCharacteristicId(),
                channelId
            )

            val dataBuilder = AdvertiseData.Builder()
                .setIncludeDeviceName(!StringUtils.isEmpty(bleSettings.getEndpointUrl()))
                .setIncludeTxPowerLevel(true)
                .addServiceUuid(
                    ParcelUuid(uuid)
                )

            val callback = ConnectableStartCallback()

            if (bleSettings.isLegacyMode()) {
                val servicedata = UuidUtils.encodeShortAdvertisement(
                    openingTypes = bleSettings.getOpeningTypes(),
                    scanMode = bleSettings.getScanMode(),
                )

                dataBuilder.addManufacturerData(
                    bleSettings.getAdvertiseMode(),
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
                    openingTypes = bleSettings.getOpeningTypes(),
                    scanMode = bleSettings.getScanMode(),
                    batchSize = bleSettings.getBatchSize(),
                    txPower = bleSettings.getTxPower(),
                    retryCount = bleSettings.getRetryCount(),
                    enabled = bleSettings.isEnabled(),
                    pairingRequired = bleSettings.isPairingRequired(),
                    legacyMode = bleSettings.isLegacyMode(),
                    secureMode = bleSettings.isSecureMode(),
                    rssiThreshold = bleSettings.getRssiThreshold(),
                    linkSupervisionTimeout = bleSettings.getConnectionPriority2()
                )

                LOG.debug(
                    "advertisement uuid=$uuid, data=${HexUtils.toHex(servicedata)}"
                )

                val scanResponse = AdvertiseData.Builder()
                    .addManufacturerData(getBleSettings().getAdvertiseMode(), servicedata)
                    .build()

                advertiser!!.startAdvertising(
                    settings, data, scanResponse, callback
                )
            }

            callback
        }

    }

    private fun stopConnectableAdvertising() {
        callbacks.forEach {
            advertiser?.stopAdvertising(it)
        }
        super.closeGatt()
    }

    override fun isAutoConnect(): Boolean {
        handler.start()
        startConnectableAdvertising()
        if (getBleSettings().isBackgroundScanEnabled()) {
            startTimedAdvertising()
        }
        return true
    }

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

    inner class ConnectableStartCallback : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            LOG.error(
                "start advertise failed: {}",
                AdvertisementErrorCodeUtils.asString(errorCode)
            )
            this@BleAdvertiser.refreshGatt()
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            this@BleAdvertiser.resetAdvertising()
            LOG.debug("advertisement started: {}", settingsInEffect)
        }
    }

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
