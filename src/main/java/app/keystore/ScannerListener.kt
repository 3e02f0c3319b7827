package app.keystore

/** Receives the scan records a scanner found. */
interface ScannerListener {
    fun onScanRecord(entry: ScanRecordEntry)
}
