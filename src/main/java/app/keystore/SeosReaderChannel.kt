package app.keystore

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants

/**
 * The card side of a reader connection: a reader session on the Seos applet of the secure element that answers
 * the reader's command APDUs.
 */
class SeosReaderChannel(private val keys: MobileKeys, private val type: ResponseTransformer) : MessageSender {
    private var session: ReaderSession? = null

    val isOpen: Boolean
        get() = session?.isSessionOpen == true

    fun openSession() {
        if (session == null) {
            session = (keys as SecureElementSource).seosConnection()
                .openReaderSession(SeosConstants.getSeosAppletAid(), false)
        }
    }

    fun close() {
        session?.close()
        session = null
    }

    fun processCommand(command: ByteArray): Response {
        val current = session ?: throw CommandException(StatusWord.UNKNOWN, type.getDefaultMessage() + " session is not open")
        return Response(current.process(ApduCommand.parse(command)))
    }

    override fun withDefaults(): SessionParameters = MobileKeys.ADMIN_SESSION_PARAMS

    /** The channel of a BLE session: each frame the reader sends is a command APDU the card answers. */
    override fun createChannel(): SecureChannel5 = object : SecureChannel5 {
        private var closed = false

        override fun startHandshake(): ByteArray {
            openSession()
            return ByteArray(0)
        }

        override fun encrypt(frame: ByteArray): ByteArray = processCommand(frame).getResponseData()

        override fun isReady(): Boolean = isOpen

        override fun isClosed(): Boolean = closed

        override fun close() {
            closed = true
            this@SeosReaderChannel.close()
        }
    }

    /** A response APDU: its data and status word. */
    class Response(private val result: ApduResult) {
        fun getStatusWord(): StatusWord = result.status()

        fun getResponseData(): ByteArray = result.toBytes()
    }

    /** The SDK object that holds the secure element connection. */
    interface SecureElementSource {
        fun seosConnection(): SeosSeConnection
    }
}
