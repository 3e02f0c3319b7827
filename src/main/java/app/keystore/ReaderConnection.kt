package app.keystore

import com.assaabloy.seos.access.apdu.StatusWord

/** The reader side of a card session (NFC, network): its open and close events, status events and event bus. */
interface ReaderConnection {
    /** The event that tells the application a reader connected, if any. */
    fun getOpenAction(): Any?

    /** The event that tells the application the reader went away, if any. */
    fun getCloseAction(): Any?

    fun getDispatcher(): Dispatcher

    /** Ends the connection from the card side. */
    fun stop()

    fun release(wrapper: ResponseWrapper)

    fun reset()

    /** The event that reports a status word the card answered, if any. */
    fun transmit(word: StatusWord): Any?

    val eventManager: EventBus

    /** Delivers connection events. */
    interface Dispatcher {
        fun dispatch(event: Any)
    }
}
