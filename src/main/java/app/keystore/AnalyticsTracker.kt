/*
 * Sends analytics to Mixpanel and keeps Mixpanel's super properties (values attached to every
 * tracked event) up to date with device, build and session details. Construction builds an event
 * router from a device identifier and stored preferences, creates the Mixpanel instance, then runs
 * clear() to register the base properties. add passes each event through the configured filters in
 * order before handing the survivors to a TrackingAction. putValue and remove re-register per-key
 * super properties, and putValue also turns router-matching codes into events; the companion
 * exposes private state to the tracking action.
 */
package app.keystore

import android.content.Context
import android.content.pm.ApplicationInfo

import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AnalyticsTracker(
    context: Context,
    private val sourceInfo: DeviceInfo,
    private val config: AppInfo,
    private val token: String,
    private val parameters: EventParameters,
    private val events: List<Filterable>
) : Store {

    /**
     * The router gets the same concatenated device identifier that clear() registers as a
     * property, plus preferences read from the context; putValue relies on it to decide which
     * integer codes become events.
     */
    private val router = EventRouter(
        buildIdentifier(sourceInfo),
        PreferencesProvider.fromContext(context)
    )

    /**
     * These three initialisers run in declaration order before the init block below, so clear()
     * can use mixpanel and debugEnabled; moving init above them would leave those fields unset
     * when clear() runs.
     */
    private val mixpanel: MixpanelAPI = createMixpanel(context)
    private val debugEnabled = isDebuggable(context)
    private val logger: Logger = LoggerFactory.getLogger(AnalyticsTracker::class.java)!!

    init {
        clear()
    }

    /**
     * Reads the FLAG_DEBUGGABLE bit from the app's ApplicationInfo, so the result reflects how the
     * running package was built.
     */
    private fun isDebuggable(context: Context): Boolean {
        val flags = context.applicationInfo.flags
        return flags.hasFlag(ApplicationInfo.FLAG_DEBUGGABLE)
    }

    /**
     * Infix calls bind tighter than != in Kotlin, so this is (this and flag) != 0, which is true
     * when any bit of flag is set.
     */
    fun Int.hasFlag(flag: Int): Boolean = this and flag != 0

    /**
     * The first entry is added only when specificId is non-null; the second fixed entry is added
     * on every call, so even a null id still registers a map of one entry.
     */
    private fun buildSuperProperties(specificId: String?): Map<String, Any> =
        mutableMapOf<String, Any>().apply {
            if (specificId != null) put(
                StringDecoder.decodeText(
                    "",
                    (MaskTable.mask() xor 0xb61971b2.toInt()).toChar(),
                    (SeedTable.seed() xor 0xe2ad928d.toInt()).toChar(),
                    (MaskTable.mask() xor 0xb6197164.toInt()).toChar()
                ),
                specificId
            )
            put(
                StringDecoder.decodeText(
                    "",
                    (SeedTable.seed() xor 0xe2ad92a4.toInt()).toChar(),
                    (SeedTable.seed() xor 0xe2ad9249.toInt()).toChar(),
                    (SeedTable.seed() xor 0xe2ad92d5.toInt()).toChar()
                ),
                ""
            )
        }

    /**
     * The token passed to Mixpanel is built here from StringDecoder, not taken from the
     * constructor's token parameter, which clear() only sends as a super property; false means
     * tracking starts opted in.
     */
    private fun createMixpanel(context: Context): MixpanelAPI {
        val token = StringDecoder.decodeText(
            "",
            (MaskTable.mask() xor 0xb619716a.toInt()).toChar(),
            (MaskTable.mask() xor 0xb619718a.toInt()).toChar(),
            (SeedTable.seed() xor 0xe2ad92d6.toInt()).toChar()
        )
        return MixpanelAPI.getInstance(context, token, false)
    }

    /**
     * Joins product, brand, manufacturer and model in that fixed order; reordering them changes
     * the identifier seen by both the router and the registered properties.
     */
    private fun buildIdentifier(deviceInfo: DeviceInfo): String =
        deviceInfo.product + "" +
                deviceInfo.brand + "" +
                deviceInfo.manufacturer + "" +
                deviceInfo.model


    // Passes the event through every filter in turn, then hands each resulting event to the action.
    private fun notifyListeners(event: EventBase, action: (EventBase) -> Unit) {
        // Starts from a one-element iterable; with an empty filter list the original event reaches
        // the action unchanged.
        var result = EventIterables.of(event)
        // Each filter receives the previous filter's output, so the order of events matters, and a
        // filter that returns nothing stops all later ones from seeing the event.
        events.forEach { listener ->
            result = listener.filterAll(result)
        }
        result.forEach { action(it) }
    }

    /**
     * TrackingAction receives this tracker and reaches its private fields through the companion
     * accessors.
     */
    override fun add(event: EventBase) =
        notifyListeners(event, TrackingAction(this))

    /**
     * The super-property registration happens first and the event is added afterwards, so the new
     * property is already attached when the code event is tracked.
     */
    override fun putValue(key: String, value: Int) =
        mixpanel.registerSuperPropertiesMap(buildSuperProperties(key)).also {
            // Only codes that the router accepts produce an EventCode event; other values only
            // update properties.
            if (router.matches(value)) {
                add(EventCode(value))
            }
        }

    /**
     * timeEvent starts a Mixpanel timer under accessor.key, and the elapsed time is attached when
     * an event with that name is tracked later.
     */
    override fun bindAccessor(accessor: EventBase.Accessor) {
        mixpanel.timeEvent(accessor.key)
    }


    /**
     * Despite the name, this re-registers the base properties rather than removing them, and
     * registerSuperPropertiesMap merges into whatever is already set.
     */
    override fun clear() {
        val token = token
        val model = sourceInfo.model
        val productId = buildIdentifier(sourceInfo)
        val rooted = sourceInfo.isRooted
        // isActive() returns false, so this flag is always registered as false.
        val sdkCompromised = isActive()
        val isDebug = debugEnabled

        val baseProperties =
            mutableMapOf<String, Any>(
                StringDecoder.decodeText(
                    "",
                    (MaskTable.mask() xor 0xb61971f7.toInt()).toChar(),
                    (SeedTable.seed() xor 0xe2ad928b.toInt()).toChar(),
                    (PadTable.pad() xor 0xc160dc98.toInt()).toChar()
                ) to token,
                StringDecoder.decode(
                    "",
                    (MaskTable.mask() xor 0xb619711c.toInt()).toChar(),
                    (MaskTable.mask() xor 0xb6197166.toInt()).toChar()
                ) to model,
                StringDecoder.decodeText(
                    "",
                    (MaskTable.mask() xor 0xb6197114.toInt()).toChar(),
                    (PadTable.pad() xor 0xc160dc72.toInt()).toChar(),
                    (SeedTable.seed() xor 0xe2ad92d7.toInt()).toChar()
                ) to productId,
                StringDecoder.decodeText(
                    "",
                    (SaltTable.salt() xor 0x478fadba).toChar(),
                    (PadTable.pad() xor 0xc160dc7f.toInt()).toChar(),
                    (PadTable.pad() xor 0xc160dc9a.toInt()).toChar()
                ) to rooted,
                StringDecoder.decode(
                    "",
                    (SaltTable.salt() xor 0x478fad99).toChar(),
                    (PadTable.pad() xor 0xc160dc9e.toInt()).toChar()
                ) to sdkCompromised,
                StringDecoder.decodeText(
                    "",
                    (MaskTable.mask() xor 0xb61971bf.toInt()).toChar(),
                    (SaltTable.salt() xor 0x478fadab).toChar(),
                    (MaskTable.mask() xor 0xb6197164.toInt()).toChar()
                ) to isDebug,
            )

        // The custom value is stored as a Short when present; when absent, a property is
        // unregistered instead so a value from an earlier call does not linger.
        val eventValue = parameters.customEventValue()
        if (eventValue != null) {
            baseProperties[StringDecoder.decode(
                "",
                (MaskTable.mask() xor 0xb61971cf.toInt()).toChar(),
                (PadTable.pad() xor 0xc160dc9c.toInt()).toChar()
            )] = eventValue.toShort()
        } else {
            mixpanel.unregisterSuperProperty(
                StringDecoder.decodeText(
                    "",
                    (MaskTable.mask() xor 0xb6197154.toInt()).toChar(),
                    (SaltTable.salt() xor 0x478fad83).toChar(),
                    (SaltTable.salt() xor 0x478fad18).toChar()
                )
            )
        }

        // Registered last so the optional custom entry added above is included.
        mixpanel.registerSuperPropertiesMap(baseProperties)
    }


    /**
     * Performs the same registration as putValue but never adds an event.
     */
    override fun remove(key: String) =
        mixpanel.registerSuperPropertiesMap(buildSuperProperties(key))


    /**
     * These accessors let TrackingAction read private state without the fields themselves being
     * made public.
     */
    companion object {
        // Accessors for the tracking action.
        fun getSourceInfo(tracker: AnalyticsTracker): DeviceInfo = tracker.sourceInfo

        fun getConfig(tracker: AnalyticsTracker): AppInfo = tracker.config

        fun getLogger(tracker: AnalyticsTracker): Logger = tracker.logger

        fun getMixpanel(tracker: AnalyticsTracker): MixpanelAPI = tracker.mixpanel

        // Each key is built once, when the companion object is first initialised.
        private val constantKey1 = StringDecoder.decode(
            "",
            (SeedTable.seed() xor 0xe2ad9260.toInt()).toChar(),
            (MaskTable.mask() xor 0xb619716f.toInt()).toChar()
        )
        private val constantKey2 = StringDecoder.decodeText(
            "",
            (SaltTable.salt() xor 0x478fad9c).toChar(),
            (SaltTable.salt() xor 0x478fad74).toChar(),
            (MaskTable.mask() xor 0xb6197165.toInt()).toChar()
        )
        private val constantKey3 = StringDecoder.decode(
            "",
            (MaskTable.mask() xor 0xb6197117.toInt()).toChar(),
            (MaskTable.mask() xor 0xb6197161.toInt()).toChar()
        )
        private val constantKey4 = StringDecoder.decode(
            "",
            (SaltTable.salt() xor 0x478fade4).toChar(),
            (MaskTable.mask() xor 0xb6197161.toInt()).toChar()
        )
        private val constantKey5 = StringDecoder.decodeText(
            "",
            (SeedTable.seed() xor 0xe2ad9261.toInt()).toChar(),
            (SeedTable.seed() xor 0xe2ad923a.toInt()).toChar(),
            (SeedTable.seed() xor 0xe2ad92d7.toInt()).toChar()
        )
        private val constantKey6 = StringDecoder.decode(
            "",
            (PadTable.pad() xor 0xc160dcd2.toInt()).toChar(),
            (MaskTable.mask() xor 0xb6197166.toInt()).toChar()
        )
        private val constantKey7 = StringDecoder.decode(
            "",
            (MaskTable.mask() xor 0xb61971d8.toInt()).toChar(),
            (PadTable.pad() xor 0xc160dc9b.toInt()).toChar()
        )
        private val constantKey8 = StringDecoder.decodeText(
            "",
            (PadTable.pad() xor 0xc160dc4d.toInt()).toChar(),
            (SeedTable.seed() xor 0xe2ad9287.toInt()).toChar(),
            (MaskTable.mask() xor 0xb6197165.toInt()).toChar()
        )
        private val constantKey9 = StringDecoder.decodeText(
            "",
            (PadTable.pad() xor 0xc160dc72.toInt()).toChar(),
            (MaskTable.mask() xor 0xb6197192.toInt()).toChar(),
            (MaskTable.mask() xor 0xb6197160.toInt()).toChar()
        )
        private val constantKey10 = StringDecoder.decode(
            "",
            (SaltTable.salt() xor 0x478fad56).toChar(),
            (PadTable.pad() xor 0xc160dc9a.toInt()).toChar()
        )
        private val constantKey11 = StringDecoder.decodeText(
            "",
            (MaskTable.mask() xor 0xb61971e0.toInt()).toChar(),
            (PadTable.pad() xor 0xc160dc02.toInt()).toChar(),
            (SeedTable.seed() xor 0xe2ad92d7.toInt()).toChar()
        )
        private val constantKey12 = StringDecoder.decodeText(
            "",
            (SaltTable.salt() xor 0x478fadcb).toChar(),
            (PadTable.pad() xor 0xc160dc48.toInt()).toChar(),
            (SeedTable.seed() xor 0xe2ad92d1.toInt()).toChar()
        )

        // Takes no input and returns a constant, so every caller gets the same value.
        private fun isActive(): Boolean {
            return false
        }
    }
}
