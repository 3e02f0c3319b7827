package com.oblevex.justinmobile.sdk.exceptions

/**
 * Error reported by the JustinMobile SDK.
 *
 * @property errorCode numeric code of the error; [message] describes it.
 */
class JustinException(val errorCode: Int) : Exception(describe(errorCode)) {

    companion object {
        /**
         * Text of each error code.
         */
        @JvmStatic
        fun describe(errorCode: Int): String = "$errorCode: " + when (errorCode) {
            402 -> "Invalid or missing digital key"
            403 -> "Bluetooth Low Energy is not available or disabled"
            404 -> "Bluetooth permissions not granted"
            405 -> "The lock reported a failed operation"
            406 -> "Connection with the lock lost"
            407 -> "Unlocking process is not running"
            408 -> "Bluetooth Low Energy scan failed"
            409 -> "Lock services not found"
            412 -> "Unsupported lock protocol version"
            413 -> "Lock protocol error"
            414 -> "Lock firmware error"
            501 -> "Location permission not granted"
            503 -> "NFC host card emulation not supported"
            504 -> "Fine location permission not granted"
            506 -> "Bluetooth scan permission not granted"
            507 -> "Bluetooth connect permission not granted"
            else -> "Unknown error"
        }
    }
}
