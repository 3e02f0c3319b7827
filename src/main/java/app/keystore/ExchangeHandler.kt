/*
 * Runs a reader session that passes APDU commands to a lazily built SeosReaderChannel and turns
 * its replies or failures into ApduResult values. Construction and close each dispatch an optional
 * transport action, around activating or releasing the ResponseWrapper. process hands off to
 * transmit, which reports every non-success status word to a StatusWordHandler.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord

class ExchangeHandler(
    keys: MobileKeys,
    private val transport: ReaderConnection,
    private val settings: ResponseTransformer
) : ReaderSession, java.io.Closeable {
    private val cardSessionDelegate: Lazy<SeosReaderChannel>
    private val channel: ResponseWrapper

    init {
        // The card channel is not built here: the first read of cardSession runs
        // CardSessionFactory, so close or isSessionOpen creates it even if no command was ever
        // sent.
        this.cardSessionDelegate = lazy(CardSessionFactory(this, keys))
        // Throws ClassCastException unless keys is a BleMobileKeys.
        this.channel = ResponseWrapper((keys as BleMobileKeys).getEventSource())
        val readerIdentifier = transport.getOpenAction()
        // The channel is activated before the open action is dispatched, and only when the
        // transport supplies one.
        if (readerIdentifier != null) {
            channel.activate()
            transport.getDispatcher().dispatch(readerIdentifier)
        }
    }

    private val cardSession: SeosReaderChannel
        get() = this.cardSessionDelegate.value

    override fun close() {
        transport.stop()
        cardSession.close()
        val readerIdentifier = transport.getCloseAction()
        // With no close action the wrapper is neither released nor is anything dispatched.
        if (readerIdentifier != null) {
            transport.release(this.channel)
            transport.getDispatcher().dispatch(readerIdentifier)
        }
    }

    override fun isSessionOpen(): Boolean {
        return cardSession.isOpen
    }


    override fun process(command: ApduCommand): ApduResult {
        return transmit(command.toBytes())
    }

    fun transmit(command: ByteArray): ApduResult {
        // A fresh handler is made for each call and bound to this session.
        val statusWordHandler =
            StatusWordHandler(this)
        try {
            val response = cardSession.processCommand(command)
            val statusWord = response.getStatusWord()
            // A non-success status is reported to the handler, yet the response data is still
            // returned as a normal result.
            if (statusWord != StatusWord.NO_ERROR) {
                statusWordHandler.invoke(statusWord)
            }

            return ApduResult(response.getResponseData())
        } catch (exception: Exception) {
            // При ошибке отвечаем кодом состояния из исключения либо FILE_NOT_FOUND
            var statusWord: StatusWord? = null
            if (exception is CommandException) {
                statusWord = exception.getCommandStatus()
            }
            // For any exception other than a CommandException with a status, the reply bytes come
            // from FILE_NOT_FOUND while the handler is told UNKNOWN; only that CommandException
            // case gives both the same word.
            val responseData = (if (statusWord != null) statusWord else StatusWord.FILE_NOT_FOUND).toBytes()
            // The transport is stopped on any failure before the handler runs, but the card
            // session itself stays open.
            transport.stop()
            statusWordHandler.invoke(if (statusWord != null) statusWord else StatusWord.UNKNOWN)
            return ApduResult(responseData)
        }
    }

    /**
     * Static accessors let code outside the class read the private settings and transport.
     */
    companion object {
        @JvmStatic
        fun getSettings(handler: ExchangeHandler): ResponseTransformer {
            return handler.settings
        }

        @JvmStatic
        fun getTransport(handler: ExchangeHandler): ReaderConnection {
            return handler.transport
        }
    }
}
