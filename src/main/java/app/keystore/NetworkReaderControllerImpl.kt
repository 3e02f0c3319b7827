/*
 * Opens a network reader at a given URI and exchanges APDUs with it through the mobile keys API.
 * The asynchronous open passes an OpenReaderTask, which holds this controller and the URI, to
 * runInBackground. The synchronous open builds a socket resource from the stored network
 * parameters and returns the outcome of the exchange.
 */
package app.keystore

import android.net.Uri
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController

/**
 * Implementation of network reader controller
 */
class NetworkReaderControllerImpl(
    private val networkParameters: NetworkParameters,
    private val clientHandle: EventBus
) :
    NetworkReaderController {

    override fun networkConfiguration(): NetworkParameters {
        return networkParameters
    }

    override fun openNetworkReader(readerConnectionUri: Uri) {
        runInBackground(OpenReaderTask(this, readerConnectionUri))
    }

    override fun openNetworkReaderSynchronous(readerConnectionUri: Uri): Boolean {
        val api = MobileKeysApi.getInstance()
        val mobileKeys = api.mobileKeys
        val socket = SocketSeosResource(networkParameters, readerConnectionUri)
        // The label joins host, path and port with no separators: host a.b, path /r and port 80
        // give "a.b/r80".
        val connection = NetworkReaderConnection(
            "${readerConnectionUri.host}${readerConnectionUri.path}${readerConnectionUri.port}",
            clientHandle
        )

        return SeosResourceSession.exchangeApdus(mobileKeys, connection, socket, ConnectionType.NETWORK)
    }
}
