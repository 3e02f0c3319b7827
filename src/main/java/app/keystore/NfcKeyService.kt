/*
 * Answers NFC reader commands through host card emulation by passing each command to an exchange
 * handler and returning its response. processCommandApdu takes a shared connection handle when
 * this service does not already hold it, counts the transaction, and starts a timeout that ends
 * the session if no further command arrives. endSession releases the handle with a back-off. It
 * then either clears the transaction count, once the needed number of transactions is reached, or
 * schedules resetSession on the shared companion handler. The transaction count lives in the
 * companion, so all instances share it, and the initial, deactivation and completion responses
 * depend on it.
 */
package app.keystore

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Handler
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.LoggerFactory

open class NfcKeyService : HostApduService(), NfcHostCallbacks {

    private val logger = LoggerFactory.getLogger(NfcKeyService::class.java)!!

    // this hold the session
    private lateinit var exchangeHandler: ExchangeHandler
    private val handler = Handler()
    /**
     * Stays -1 until onDeactivated stores a reason, which resetSession and getDeactivationResponse
     * then pass on.
     */
    private var deactivationReason = -1

    // shared by all service instances, used for the delayed session reset
    companion object HandlerHolder {
        private const val RETRY_DELAY_MS = 750L
        /**
         * Counts connections acquired since the last reset and is compared with the needed
         * transaction count to choose between completing and retrying.
         */
        private var transactionCount = 0
        /**
         * Created once for all instances, so a reset posted by one instance can be cancelled by
         * another instance that opens a new connection.
         */
        private val handlerLazy by lazy { Handler() }

        fun endSessionFor(service: NfcKeyService) = service.endSession()
    }

    override fun getLabel() = StringDecoder.decode("",
            (StringKeySecondary.key() xor 0xc160dcb9.toInt()).toChar(),
            (StringKeyPrimary.key() xor 0xe2ad92d7.toInt()).toChar())

    override fun onCreate() {
        super.onCreate()
    }

    override fun processCommandApdu(sentApdu: ByteArray, extras: Bundle?): ByteArray? {
        // A command gets a null response when this service does not hold the connection and
        // canInitiateConnection fails.
        if (getConnectionHandle().isHeldBy(this) || canInitiateConnection()) { // held: the reader session goes on
            if (!getConnectionHandle().isHeldBy(this)) {
                if (!getConnectionHandle().tryAcquire(this)) {
                    return null
                }

                // Incremented once per acquired connection, not once per command.
                transactionCount++

                // we are establishing a new connection and will discard any pending delay messages
                handlerLazy.removeCallbacksAndMessages(null)

                exchangeHandler = createConnection()
            }

            // Each command cancels the previous timeout and starts a new one, so the session ends
            // only after timeoutMs without a command.
            handler.removeCallbacksAndMessages(null)
            val responseApdu = exchangeHandler.transmit(sentApdu).toBytes()
            val timeoutMs = getTimeoutMs()
            handler.postDelayed({ endSession() }, timeoutMs)

            return responseApdu
        } else {
            return null
        }
    }

    override fun onDeactivated(reason: Int) {
        this.deactivationReason = reason
        endSession()
    }

    override fun getLogger() = logger

    override fun stop() = endSession()

    override fun reset() = resetSession()

    override val eventManager: EventBus
        get() = EventBus.getInstance(this)
    open fun getMobileKeys(): MobileKeys = MobileKeysApi.getInstance().mobileKeys
    open fun getNfcParameters(): NfcParameters = MobileKeysApi.getInstance().readerConnectionController.nfcParameters
    private fun getTransactionsNeeded() = getNfcParameters().numberOfNfcTransactionsNeeded()
    private fun getTransactionBackOff() = getNfcParameters().transactionBackOff()
    private fun canAttemptNfcWithScreenOff() = getNfcParameters().attemptNfcWithScreenOff()
    /**
     * A timeout of zero or less is treated as Int.MAX_VALUE milliseconds.
     */
    private fun getTimeoutMs() = getNfcParameters().timeout().takeIf { it > 0 }?.toLong() ?: Int.MAX_VALUE.toLong()
    /**
     * Any exception while reading the endpoint info or the key list counts as not personalized.
     */
    private fun hasPersonalizedKeys() = try { getMobileKeys().endpointInfo.isPersonalized && getMobileKeys().listMobileKeys().isNotEmpty() } catch (e:Exception) { false }
    private fun getConnectionHandle() = (getMobileKeys() as MobileKeysProvider).connectionHandle()
    private fun canAttemptNfc() = getNfcParameters().attemptNfcPredicate().attemptNfc()
    open fun createConnection() = SeosResourceSession.createStatusHandler(getMobileKeys(), this, ConnectionType.NFC_HCE)

    override fun getStatusWordResponse(statusWord: StatusWord) = statusWordResponse(ReaderConnectionInfoType.fromStatusWord(statusWord))

    /**
     * Only the first transaction of a series gets an initial response.
     */
    override fun getInitialResponse() = if (transactionCount == 1) initialResponse() else null

    override fun getDeactivationResponse() = if (transactionCount == getTransactionsNeeded()) deactivationResponse(deactivationReason) else null

    override fun completeResponse(response: ResponseWrapper) {
        if (transactionCount == getTransactionsNeeded()) {
            response.complete()
        }
    }

    /**
     * For example, with three needed transactions, the release after the first or second uses no
     * back-off, and the release after the third uses the configured back-off.
     */
    private fun getBackOffMs() = when (transactionCount < getTransactionsNeeded()) { true -> 0L; false -> getTransactionBackOff()        }

    private fun endSession() {
        // Cleanup runs only when release returns true, so a failed release leaves the timeout and
        // handler untouched.
        if (getConnectionHandle().release(this, getBackOffMs()))  {
            // Clearing the safety timeout as connection is being ended
            handler.removeCallbacksAndMessages(null)
            exchangeHandler.close()
            if (transactionCount == getTransactionsNeeded()) {
                transactionCount = 0
            } else  {
                // not all needed transactions were done, reset the session after a short delay
                handlerLazy.postDelayed({ resetSession() }, RETRY_DELAY_MS)
            }
        }
    }

    private fun resetSession()  {
        createReaderSession().complete()
        getNfcSession().dispatch(deactivationResponse(deactivationReason))
        transactionCount = 0
        // For example, with a 2000 ms back-off, the reset runs 750 ms after the release and then
        // holds the handle for the remaining 1250 ms. A back-off of 750 ms or less skips this
        // step.
        if (getTransactionBackOff() > RETRY_DELAY_MS) {
            // hold the connection for what remains of the back-off
            if (getConnectionHandle().tryAcquire(this)) {
                getConnectionHandle().release(this, (getTransactionBackOff() - RETRY_DELAY_MS))
            }
        }
    }

    private fun createReaderSession() = ResponseWrapper((getMobileKeys() as ConnectionCallbackProvider).connectionCallback())
    override fun getNfcSession(): NfcSession = NfcSession.forService(this)

    /**
     * Requires personalized keys and approval from the attempt predicate, plus either an
     * interactive screen or the screen-off option.
     */
    open fun canInitiateConnection() = hasPersonalizedKeys() && canAttemptNfc() &&
            (PowerUtils.isInteractive(this.applicationContext) || canAttemptNfcWithScreenOff())
}
