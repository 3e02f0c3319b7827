/*
 * Checks which BLE-related runtime permissions the app is missing and reports the first one found
 * as a JustinException with a numeric code. getPermissionError runs the checks only when the
 * device has the Bluetooth LE feature and the adapter is switched on. Location is checked before
 * the Bluetooth permissions, so a missing location grant hides a missing Bluetooth grant. The SDK
 * level decides the checks: location only below S, BLUETOOTH_SCAN and BLUETOOTH_CONNECT from S on,
 * and BLUETOOTH plus BLUETOOTH_ADMIN before S.
 */
package com.oblevex.justinmobile.obscured

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.oblevex.justinmobile.sdk.common.OpenForTesting
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Helper class containing utility logic to check for BLE-related permissions.
 */
@OpenForTesting
internal class BlePermissionChecker(private val context: Context) {

    /**
     * Checks whether Location Permissions are needed or not.
     */
    fun needsLocationPermission(): Boolean = isBleAvailable() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    /**
     * Checks whether BLE is available and enabled.
     */
    fun isBleAvailable(): Boolean = isBleSupported(context) && isFeatureEnabled()

    /**
     * This reads only the hardware feature flag, so it stays true while Bluetooth is turned off.
     */
    private fun isBleSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    /**
     * A missing BluetoothManager or a null adapter both give false, the same as a disabled
     * adapter.
     */
    private fun isFeatureEnabled(): Boolean =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled == true

    /**
     * Returns an exception if there are problems in the permissions related to BLE, otherwise null is returned.
     */
    fun getPermissionError(): JustinException? = if(isBleAvailable()) {
        // The elvis operator returns the location error when there is one, and only otherwise runs
        // the Bluetooth checks.
        checkLocationPermission() ?: checkBluetoothPermissions()
    }
    else null

    /**
     * Checks Location permissions.
     */
    private fun checkLocationPermission(): JustinException? {
        // This gives null when BLE is unavailable or the SDK is S or later.
        if(!needsLocationPermission())
            return null

        // From Q up to R, fine location is required; below Q, coarse is enough. On API 30 a
        // missing ACCESS_FINE_LOCATION gives 504, and on API 28 a missing ACCESS_COARSE_LOCATION
        // gives 501.
        val fineLocationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val locationPermission = if (fineLocationPermission) {
            Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            Manifest.permission.ACCESS_COARSE_LOCATION
        }

        if (context.checkCallingOrSelfPermission(locationPermission) != PackageManager.PERMISSION_GRANTED) {
            return if(fineLocationPermission)
                JustinException(504)
            else
                JustinException(501)
        }
        return null
    }

    /**
     * Checks permissions to access Bluetooth features.
     */
    fun checkBluetoothPermissions(): JustinException? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // SCAN is checked before CONNECT, so when both are missing the result is 506.
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return JustinException(506)
            }
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return JustinException(507)
            }
        } else {
            // The non-short-circuit and evaluates both checks, and either missing grant gives 404.
            val hasBluetooth =
                (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) and (context.checkCallingOrSelfPermission(
                    Manifest.permission.BLUETOOTH_ADMIN
                ) == PackageManager.PERMISSION_GRANTED)
            if (!hasBluetooth) {
                return JustinException(404)
            }
        }
        return null
    }
}
