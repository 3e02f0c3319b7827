package app.keystore

/** Restarts the peripheral's connection and scan, then runs the pending action. */
class SessionActionTask(private val controller: BleReaderController, private val action: (() -> Unit)?) : Runnable {
    override fun run() {
        controller.restartConnectionAndScan()
        action?.invoke()
    }
}
