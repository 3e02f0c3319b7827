/*
 * Measures the time between a start stamp and later report calls, and records each result in the
 * BLE mobile keys timing store. stampIntent saves the current time and a formatted date in this
 * handler's fields and also as intent extras, then reports at once with near-zero elapsed time.
 * reportFromIntent prefers the values carried by an intent, while reportElapsed uses only the
 * fields. Every path ends in reportTiming, which stores a SessionInfo only when the API is
 * initialized.
 */
package app.keystore

import android.content.Intent
import com.assaabloy.mobilekeys.api.MobileKeysApi
import java.text.SimpleDateFormat
import java.util.Date
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TimingIntentHandler : NativeHelper {
    private var startTime: Long = 0

    val logger: Logger = LoggerFactory.getLogger(TimingIntentHandler::class.java)

    private val startTimeExtraKey = StringDecoder2.decodeText(
        "",
        (CharOffsetProvider.offset() xor 0x478faddc).toChar(),
        (CharSeedProvider.seed() xor 0xb6197164.toInt()).toChar()
    )
    private val dateExtraKey = StringDecoder2.decodeText(
        "",
        (CharSeedProvider.seed() xor 0xb619716c.toInt()).toChar(),
        (CharMaskProvider.mask() xor 0xc160dc99.toInt()).toChar()
    )

    /**
     * This stays empty until the first stampIntent, so reports made before that carry an empty
     * date.
     */
    private var lastDate = ""

    override fun stampIntent(name: String, intent: Intent) {
        startTime = System.currentTimeMillis()
        intent.putExtra(startTimeExtraKey, startTime)

        lastDate = SimpleDateFormat(
            StringDecoder2.decode(
                "",
                (CharMaskProvider.mask() xor 0xc160dc43.toInt()).toChar(),
                (CharOffsetProvider.offset() xor 0x478fad54).toChar(),
                (CharSaltProvider.salt() xor 0xe2ad92d6.toInt()).toChar()
            )
        ).format(Date())
        intent.putExtra(dateExtraKey, lastDate)

        reportTiming(startTime, name, lastDate)
    }

    override fun reportElapsed(name: String) {
        reportTiming(startTime, name, lastDate)
    }

    override fun reportFromIntent(name: String, intent: Intent?) {
        if (intent != null) {
            val date = intent.getStringExtra(dateExtraKey)

            if (date != null) {
                val start = intent.getLongExtra(startTimeExtraKey, 0)
                reportTiming(start, name, date)
            } else {
                // Without a date extra, the start time still comes from the intent and defaults to
                // 0, which makes elapsed equal to the current epoch milliseconds, while the date
                // comes from the last stamp.
                reportTiming(intent.getLongExtra(startTimeExtraKey, 0), name, lastDate)
            }
        } else {
            // With no intent, the stored start time is used, which is 0 before any stamp.
            reportTiming(startTime, name, lastDate)
        }
    }

    private fun reportTiming(start: Long, name: String, date: String) {
        // For example, a start of 1000 and a current time of 1250 give 250 ms.
        val elapsed = System.currentTimeMillis() - start
        val info = SessionInfo(date, name, elapsed)
        val message = StringDecoder2.decode(
            "",
            (CharSaltProvider.salt() xor 0xe2ad9217.toInt()).toChar(),
            (CharSaltProvider.salt() xor 0xe2ad92c0.toInt()).toChar(),
            (CharOffsetProvider.offset() xor 0x478fad1f).toChar()
        ) + info

        val api = MobileKeysApi.getInstance()

        // When the API is uninitialized or the keys are another type, the timing is dropped
        // without any error.
        if (api.isInitialized) {
            val mobileKeys = api.mobileKeys
            // Only the BLE-capable implementation keeps a timing store
            if (mobileKeys is BleMobileKeys) {
                mobileKeys.store()?.add(info)
            }
        }
    }
}
