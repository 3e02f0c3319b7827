/*
 * Wraps an optional ApiException and an optional sequence number as API data under the SEQUENCED
 * error key, with a message entry and an error-code entry, and supplies a count of 1 through
 * getDefaults.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.util.Collections

public class SequencedApiError(
        exception: ApiException?,
        sequence: Int?
) : ApiDataBase(
    ErrorCodeBase.Keys.SEQUENCED,
    Companion.MESSAGE_KEY to ("" 
            .takeIf {sequence == null} ?: "".decode((CharKeyC160.value() xor 0xc160dc8f.toInt()).toChar(), (CharKey478F.value() xor 0x478fad1e.toInt()).toChar()) + sequence + "".decode((CharKeyB619.value() xor 0xb6197131.toInt()).toChar(), (CharKeyE2AD.value() xor 0xe2ad92b3.toInt()).toChar(), (CharKeyC160.value() xor 0xc160dc9e.toInt()).toChar())) + (
                exception?.let { exception.getStackTraceString()} ?: ""),
    Companion.ERROR_CODE_KEY to (exception?.errorCode?.name ?: "")
) {

    // Without a sequence, the message is only the stack trace, or empty when the exception is
    // null.
    public constructor(exception: ApiException?) : this(exception, null)
    
    companion object {
        private var ERROR_CODE_KEY = "".decode((CharKeyB619.value() xor 0xb6197135.toInt()).toChar(), (CharKeyC160.value() xor 0xc160dc9d.toInt()).toChar())
        private var MESSAGE_KEY = "".decode((CharKey478F.value() xor 0x478fadb8.toInt()).toChar(), (CharKey478F.value() xor 0x478fad1c.toInt()).toChar())
        private var COUNT_KEY = "".decode((CharKeyE2AD.value() xor 0xe2ad9227.toInt()).toChar(), (CharKeyC160.value() xor 0xc160dc9f.toInt()).toChar())

        // Overwrites the initial key values before any constructor or getDefaults reads them.
        init {
            ERROR_CODE_KEY = "".decode((CharKeyC160.value() xor 0xc160dc01.toInt()).toChar(), (CharKeyB619.value() xor 0xb61971c8.toInt()).toChar(), (CharKey478F.value() xor 0x478fad1a.toInt()).toChar())
            MESSAGE_KEY = "".decode((CharKey478F.value() xor 0x478fadc5.toInt()).toChar(), (CharKey478F.value() xor 0x478fad1a.toInt()).toChar())
            COUNT_KEY = "".decode((CharKeyE2AD.value() xor 0xe2ad9281.toInt()).toChar(), (CharKeyC160.value() xor 0xc160dc4f.toInt()).toChar(), (CharKeyE2AD.value() xor 0xe2ad92d0.toInt()).toChar())
        }
    }

    // Returns an immutable one-entry map, so callers cannot add to it.
    override fun getDefaults(): Map<String, Number> {
        return Collections.singletonMap(COUNT_KEY, 1)
    }
}
