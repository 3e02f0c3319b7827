/*
 * Filters event records by event name and, on creation, sends a statistics POST in the background.
 * The init block copies the constructor parameters into fields and loads the allowed event names
 * from SharedPreferences, falling back to every EventCode name. It then schedules a POST through
 * the CertificateStore on the executor. The result goes to an EventStoreAction that holds this
 * reporter and can reach its filter and preferences through the companion accessors. select always
 * checks whichever filter is current at the time of the call.
 */
package app.keystore

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.concurrent.Executor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class StatisticsReporter internal constructor(
    context: Context,
    clientId: String,
    preferences: SharedPreferences,
    settings: CertificateStore,
    endpointUrl: String? = buildEndpointUrl(AppInfo2.describe(context), clientId),
    executor: Executor = AsyncTask.THREAD_POOL_EXECUTOR,
) : RecordFilter {
    private val preferences: SharedPreferences
    private val settings: CertificateStore
    private val endpointUrl: String?
    private val executor: Executor

    /**
     * This is a var because the companion setter can replace it after construction.
     */
    private var eventFilter: ValidEventFilter

    /**
     * Convenience path: settings comes from a new EndpointHttpClient and preferences from
     * SharedPreferencesProvider.
     */
    constructor(context: Context, clientId: String) : this(
        context,
        clientId,
        SharedPreferencesProvider.providePreferences(context),
        EndpointHttpClient(),
    )

    /**
     * The primary constructor's parameters are plain parameters, not properties, so they must be
     * copied here before anything below reads the fields.
     */
    init {
        this.preferences = preferences
        this.settings = settings
        this.endpointUrl = endpointUrl
        this.executor = executor

        val defaultEvents = eventNames()
        // When the key is absent, getStringSet returns defaultEvents, so every event name passes
        // until a stored set replaces it.
        eventFilter = ValidEventFilter(
            preferences.getStringSet(
                StringDecoder2.decode(
                    "",
                    (XorKeyDelta.key() xor 0xb6197190.toInt()).toChar(),
                    (XorKeyDelta.key() xor 0xb61971c6.toInt()).toChar(),
                    (XorKeyAlpha.key() xor 0x478fad18).toChar()
                ),
                defaultEvents
            )!!
        )

        // This runs last, so the filter already exists when the request and its store action
        // start.
        postStatistics()
    }

    /**
     * Builds one name per EventCode; the set collapses any names that are the same.
     */
    private fun eventNames(): Set<String> {
        val defaultEvents = HashSet<String>()
        for (eventCode in ErrorCodeBase.EventCode.values()) {
            defaultEvents.add(eventCode.eventName())
        }
        return defaultEvents
    }

    private fun executeTask(async: AsyncTask<Void?, Void?, *>) {
        async.executeOnExecutor(executor)
    }

    private fun postStatistics() {
        // With no endpoint, nothing is scheduled and the filter keeps its loaded value.
        endpointUrl?.let {
            executeTask(
                createAsyncTask(
                    settings.executeDeferred(it, CertificateStore.HttpMethod.POST, null),
                    ThrowableHandler,
                    EventStoreAction(this),
                ),
            )
        }
    }

    override fun select(record: EventBase): EventBase? {
        // Records are matched by their event name string, and returning null drops the record.
        return if (eventFilter.events.contains(record.eventCode().eventName())) {
            record
        } else {
            null
        }
    }

    internal companion object {
        // Accessors for the store action.
        fun setEventFilter(reporter: StatisticsReporter, filter: ValidEventFilter) {
            reporter.eventFilter = filter
        }

        fun getEventFilter(reporter: StatisticsReporter): ValidEventFilter = reporter.eventFilter

        fun getPreferences(reporter: StatisticsReporter): SharedPreferences = reporter.preferences

        private val log: Logger = LoggerFactory.getLogger(StatisticsReporter::class.java)

        private val keyPrefix: String = StringDecoder2.decodeText(
            "",
            (XorKeyDelta.key() xor 0xb61971a8.toInt()).toChar(),
            (XorKeyBeta.key() xor 0xe2ad92d8.toInt()).toChar()
        )
        private val keySuffix: String = StringDecoder2.decode(
            "",
            (XorKeyAlpha.key() xor 0x478fad87).toChar(),
            (XorKeyBeta.key() xor 0xe2ad9243.toInt()).toChar(),
            (XorKeyGamma.key() xor 0xc160dc9d.toInt()).toChar()
        )

        /**
         * Returns null if the base URL cannot be parsed or the rebuilt URI is invalid.
         */
        private fun buildEndpointUrl(baseUrl: String, clientId: String): String? {
            val userAgent = buildUserAgent(clientId)

            try {
                val baseUri = URL(baseUrl)
                // Query and fragment are passed as null, so they are dropped. getPort gives -1
                // when there is no explicit port, so the URI leaves the port out.
                return URI(
                    baseUri.getProtocol(),
                    null,
                    baseUri.getHost(),
                    baseUri.getPort(),
                    baseUri.getPath() + userAgent,
                    null,
                    null
                ).toURL().toExternalForm()
            } catch (ex: MalformedURLException) {
                // an unusable base URL leaves the reporter without an endpoint
            } catch (ex: URISyntaxException) {
                // an unusable base URL leaves the reporter without an endpoint
            }

            return null
        }

        // Path segment naming the device and the client, appended to the base path.
        private fun buildUserAgent(clientId: String): String {
            val buffer = StringBuilder(StringDecoder2.decode(
                        "",
                        (XorKeyGamma.key() xor 0xc160dcbd.toInt()).toChar(),
                        (XorKeyDelta.key() xor 0xb619719a.toInt()).toChar(),
                        (XorKeyGamma.key() xor 0xc160dc9a.toInt()).toChar(),
                    ))
            // For manufacturer M, model X1, release 13 and client c42, this builds the decoded
            // prefix, then M/X1/13, then the decoded separator, then c42/.
            buffer.append(Build.MANUFACTURER).append('/')
                .append(Build.MODEL).append('/')
                .append(Build.VERSION.RELEASE).append(
                    StringDecoder2.decode(
                        "",
                        (XorKeyGamma.key() xor 0xc160dc06.toInt()).toChar(),
                        (XorKeyBeta.key() xor 0xe2ad925c.toInt()).toChar(),
                        (XorKeyGamma.key() xor 0xc160dc9b.toInt()).toChar(),
                    )
                ).append(clientId)
                .append('/')

            return buffer.toString()
        }
    }
}
