/*
 * Implements a record filter that passes every event through unchanged.
 */
package app.keystore

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MigrationProcessor: RecordFilter
{
    val logger: Logger = LoggerFactory.getLogger(MigrationProcessor::class.java)!!

    // Always returns the given trigger and never null, so no event is dropped; the description
    // built below does not affect the result.
    override fun select(trigger: EventBase): EventBase?   {
        // The description is assembled but not written anywhere.
        val message = "".decode((CharKeyC160.value() xor 0xc160dcc3.toInt()).toChar(), (CharKeyB619.value() xor 0xb61971f9.toInt()).toChar(), (0x478fad18.toInt() xor CharKey478F.value()).toChar()) + trigger.accessor.describe() + trigger.values
        return trigger
    }

 }
