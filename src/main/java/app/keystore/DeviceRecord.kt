package app.keystore

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity

/** What the device cache knows of a scanned reader: its last advertisement and when it was seen. */
interface DeviceRecord : ConnectedDevice {
    fun address(): String

    fun scan(): Scan

    fun timestamps(): Timestamps

    fun applyScan(entry: ScanRecordEntry, profile: DeviceProfile, sensitivity: RssiSensitivity)

    interface Scan {
        fun advertisement(): AdvertisementPacket
    }

    interface Timestamps {
        fun lastSeen(): Long
    }
}
