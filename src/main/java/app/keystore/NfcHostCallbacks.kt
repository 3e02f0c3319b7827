/*
 * Adapts an NFC host card emulation session to the ReaderConnection interface. Implementers supply
 * the session, the open, close and status word responses, a label and a logger. The default
 * methods map opening, closing, release, dispatch and status words onto these. The helper methods
 * build the ReaderConnectionEvent values an implementer can return, all tied to the fixed NFC
 * reader and the proximity opening type.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback.ReaderConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface NfcHostCallbacks : ReaderConnection {
    fun completeResponse(response: ResponseWrapper)
    fun getNfcSession(): NfcSession
    fun getInitialResponse(): Any?
    fun getDeactivationResponse(): Any?
    fun getLabel(): String
    fun getLogger(): Logger
    /**
     * This defaults to null, so status words produce no event unless it is overridden.
     */
    fun getStatusWordResponse(statusWord: StatusWord): Any? = null

    // The HCE session as a reader connection, and the events it posts.
    override fun getOpenAction(): Any? = getInitialResponse()

    override fun getCloseAction(): Any? = getDeactivationResponse()

    /**
     * The NFC session itself serves as the dispatcher.
     */
    override fun getDispatcher(): ReaderConnection.Dispatcher = getNfcSession()

    override fun release(wrapper: ResponseWrapper) = completeResponse(wrapper)

    override fun transmit(word: StatusWord): Any? = getStatusWordResponse(word)

    fun initialResponse(): Any = ReaderConnectionEvent.opened(NFC_READER, OpeningType.PROXIMITY)

    /** Link loss (reason 0) fails the opening; a deselect closes it. */
    fun deactivationResponse(reason: Int): Any = if (reason == 0) {
        ReaderConnectionEvent.failed(NFC_READER, OpeningType.PROXIMITY, OpeningStatus.FAILED)
    } else {
        // The closed event carries a successful opening result with no extra data.
        ReaderConnectionEvent.closed(NFC_READER, OpeningResult(OpeningStatus.SUCCESS, null, OpeningType.PROXIMITY))
    }

    /**
     * Only SUCCESS yields no event; any other value reports a failed proximity opening.
     */
    fun statusWordResponse(info: ReaderConnectionInfoType): Any? =
        if (info == ReaderConnectionInfoType.SUCCESS) null
        else ReaderConnectionEvent.failed(NFC_READER, OpeningType.PROXIMITY, OpeningStatus.FAILED)

    companion object {
        /** The reader of an NFC opening: the phone is tapped on it. */
        val NFC_READER = Reader("NFC", "NFC")
    }
}
