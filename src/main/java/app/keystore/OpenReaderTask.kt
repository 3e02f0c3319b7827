package app.keystore

import android.net.Uri

/** Opens a network reader in the background. */
class OpenReaderTask(private val controller: NetworkReaderControllerImpl, private val uri: Uri) : Runnable, () -> Unit {
    override fun run() {
        controller.openNetworkReaderSynchronous(uri)
    }

    override fun invoke() = run()
}
