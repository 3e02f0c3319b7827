package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback.ReaderConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord

/** The reader side of a network opening: the reader named by its address, reported on the event bus. */
class NetworkReaderConnection(name: String, override val eventManager: EventBus) : ReaderConnection, ReaderConnection.Dispatcher {
    private val reader = Reader(name, name)
    private var failed = false

    override fun getOpenAction(): Any = ReaderConnectionEvent.opened(reader, OpeningType.PROXIMITY)

    override fun getCloseAction(): Any? = if (failed) null
    else ReaderConnectionEvent.closed(reader, OpeningResult(OpeningStatus.SUCCESS, null, OpeningType.PROXIMITY))

    override fun getDispatcher(): ReaderConnection.Dispatcher = this

    override fun dispatch(event: Any) = eventManager.post(event)

    override fun stop() {
        failed = true
    }

    override fun release(wrapper: ResponseWrapper) = wrapper.complete()

    override fun reset() {
        failed = false
    }

    override fun transmit(word: StatusWord): Any? {
        failed = true
        return ReaderConnectionEvent.failed(reader, OpeningType.PROXIMITY, OpeningStatus.FAILED)
    }
}
