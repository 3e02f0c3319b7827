/*
 * Handles an HTTP response as a function value. When the response has content, its body is parsed
 * with Gson into a ValidEventFilter and set on the reporter. The filter's events are then saved as
 * a string set in the reporter's preferences.
 */
package app.keystore

import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import com.google.gson.Gson

class EventStoreAction(
    private val reporter: StatisticsReporter
) : (HttpResponse) -> Unit {

    override fun invoke(
        response: HttpResponse
    ) {
        storeEvent(response)
    }


    fun storeEvent(response: HttpResponse) {
        // A response without content leaves both the filter and the preferences unchanged.
        if (response.hasContent()) {
            val gson: Gson = Gson()
            val filter: ValidEventFilter = gson.fromJson(response.readContent(), ValidEventFilter::class.java)
            StatisticsReporter.setEventFilter(reporter, filter)
            val prefs: SharedPreferences = StatisticsReporter.getPreferences(reporter)
            val editor = prefs.edit()
            editor.putStringSet(
                StringDecoder.decode(
                    "",
                    (CharKeyProvider.value() xor 0xE2AD92F5.toInt()).toChar(),
                    (XorKeyD.value() xor 0x478FADFC).toChar(),
                    (XorKeyC.value() xor 0xC160DC9D.toInt()).toChar()
                ), StatisticsReporter.getEventFilter(reporter).getEvents()


            )
            // apply updates the in-memory preferences at once but writes to disk asynchronously.
            editor.apply()
        }
    }

}
