package com.oblevex.justinmobile.sdk.ble

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.oblevex.justinmobile.obscured.BleConnectionFactory
import com.oblevex.justinmobile.obscured.ScanResult2
import com.oblevex.justinmobile.obscured.ScannerController
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.common.UnlockingParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Entry point of the JustinMobile SDK for BLE: scans for the nearest lock, connects to it through
 * [JustinBleService], asks the [IJustinBleDigitalKeyRetriever] for the key the lock asks for and reports the
 * result of the lock to the [IJustinBleResultAndDiscoverCallbacks].
 */
class JustinBle private constructor(context: Context) {
    private val logger = LoggerFactory.getLogger(JustinBle::class.java)
    private val context: Context = context.applicationContext ?: context
    private val scannerController = ScannerController(this.context)
    private var digitalKeyRetriever: IJustinBleDigitalKeyRetriever? = null
    private var callbacks: IJustinBleResultAndDiscoverCallbacks? = null
    private var bleService: JustinBleService? = null
    private var pendingDevice: ScanResult2? = null
    private var binding = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            binding = false
            bleService = (binder as? JustinBleService.LocalBinder)?.service
            val device = pendingDevice
            pendingDevice = null
            if (device != null) {
                if (bleService != null) connect(device) else deliverError(JustinException(400))
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bleService = null
        }
    }

    /**
     * Starts an unlocking operation: scans for the nearest lock and opens it with the key [digitalKeyRetriever]
     * returns. The progress and the result are reported to [callbacks].
     *
     * @throws JustinException when Bluetooth Low Energy is not available or its permissions are not granted.
     */
    @Throws(JustinException::class)
    fun startUnlocking(
        digitalKeyRetriever: IJustinBleDigitalKeyRetriever,
        callbacks: IJustinBleResultAndDiscoverCallbacks,
        unlockingParams: UnlockingParams,
    ) {
        this.digitalKeyRetriever = digitalKeyRetriever
        this.callbacks = callbacks
        scannerController.stopScanning()
        scannerController.startScan(unlockingParams.technologyVersion, SCAN_INTERVAL_MS, object : ScannerController.ScanCallback2 {
            override fun onDeviceFound(justinDevice: ScanResult2) {
                logger.debug("Lock found: ${justinDevice.getAddress()}")
                scannerController.stopScanning()
                callbacks.onDeviceFound()
                connect(justinDevice)
            }

            override fun onScanError(justinException: JustinException) {
                scannerController.stopScanning()
                deliverError(justinException)
            }
        })
    }

    private fun connect(device: ScanResult2) {
        val service = bleService
        if (service != null) {
            BleConnectionFactory.getConnection(context, service, device)
            return
        }
        pendingDevice = device
        if (binding) return
        binding = context.bindService(Intent(context, JustinBleService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        if (!binding) {
            pendingDevice = null
            deliverError(JustinException(400))
        }
    }

    internal fun retrieveKey(params: DigitalKeyRetrieveParams): DigitalKey? = digitalKeyRetriever?.retrieve(params)

    internal fun deliverResult(result: JustinResult) {
        callbacks?.onSuccess(result)
    }

    internal fun deliverError(exception: JustinException) {
        callbacks?.onFailure(exception)
    }

    companion object {
        /** Time in milliseconds the scan collects locks before it reports the nearest one. */
        private const val SCAN_INTERVAL_MS = 1000

        @Volatile
        private var instance: JustinBle? = null

        @JvmStatic
        fun getInstance(context: Context): JustinBle =
            instance ?: synchronized(this) { instance ?: JustinBle(context).also { instance = it } }

        internal fun current(): JustinBle? = instance
    }
}
