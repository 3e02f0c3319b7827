package app.keystore

/** Restarts the peripheral's connection and scan if a restart is pending. */
class ScanCheckTask(private val controller: BleReaderController) : Runnable {
    override fun run() {
        if (controller.isRestartPending) {
            controller.restartConnectionAndScan()
        }
    }
}
