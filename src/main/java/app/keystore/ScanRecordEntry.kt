package app.keystore

/** One scan result: the device address, its RSSI, the raw scan record and when it was received. */
class ScanRecordEntry private constructor(
    private val address: String,
    val rssi: Int,
    private val record: ByteArray,
    val timestampMillis: Long
) {
    private var listener: ((ScanRecordEntry) -> Unit)? = null

    fun address(): String = address

    /** The manufacturer-specific data of the scan record (AD type 0xFF), from the company id on; null if absent. */
    fun vendorData(): ByteArray? {
        var i = 0
        while (i < record.size) {
            val length = record[i].toInt() and 0xFF
            if (length == 0 || i + length >= record.size) {
                return null
            }
            if (record[i + 1].toInt() and 0xFF == 0xFF && length >= 3) {
                return record.copyOfRange(i + 2, i + 1 + length)
            }
            i += length + 1
        }
        return null
    }

    fun setListener(listener: (ScanRecordEntry) -> Unit) {
        this.listener = listener
    }

    fun notifyListener() {
        listener?.invoke(this)
    }

    companion object {
        @JvmStatic
        fun create(address: String, rssi: Int, record: ByteArray, timestamp: Long): ScanRecordEntry =
            ScanRecordEntry(address, rssi, record, timestamp)
    }
}
