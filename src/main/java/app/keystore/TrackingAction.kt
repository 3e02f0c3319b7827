package app.keystore

import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Lambda

/**
 * Adds values read from [AnalyticsTracker] to an event's data and passes it to `trackMap`.
 */
class TrackingAction
/**
 * @param store Tracker whose state is read by this action.
 */
constructor(
        /**
         * The store associated with this action object.
         */
        @JvmField val store: AnalyticsTracker) : Lambda<Unit>(1), Function1<EventBase, Unit> {

    /**
     * See [Function1.invoke].
     */
    override operator fun invoke(values: EventBase) {
        track(values)
    }

    /**
     * Collects event data and tracks it under the name given by the event's accessor.
     *
     * @param event `Event` passed to this action.
     */
    fun track(event: EventBase) {
        val map: MutableMap<String, Any?> = event.values.toMutableMap()

        val elapsed: Long = AnalyticsTracker.getSourceInfo(store).durationMillis()
        map.put(StringDecoder.decode("", (CharKeyProvider.key() xor 0xe2ad9273.toInt()).toChar(), (CharKeyProvider.key() xor 0xe2ad92cb.toInt()).toChar(), (XorKeyD.key() xor 0x478fad1d).toChar()), TimeUnit.MILLISECONDS.toHours(elapsed))

        val e: Boolean = AnalyticsTracker.getConfig(store).isEnabled()
        map.put(StringDecoder.decodeText("", (XorKeyC.key() xor 0xc160dc03.toInt()).toChar(), (CharKeyOne.key() xor 0xb6197160.toInt()).toChar()), e)

        AnalyticsTracker.getLogger(store)
        val s: String = StringDecoder.decodeText("", (XorKeyD.key() xor 0x478fadba).toChar(), (XorKeyD.key() xor 0x478fad1c).toChar()) + event.accessor + StringDecoder.decodeText("", (XorKeyD.key() xor 0x478faddb).toChar(), (XorKeyC.key() xor 0xc160dc9a.toInt()).toChar())
        AnalyticsTracker.getMixpanel(store).trackMap(event.accessor.eventName, map)
    }
}
