/*
 * Packages the outcome of a poll as API data under the POLL error key, with entries for HTTP
 * status, status and poll count. The two constructors differ only in the status entry. It is the
 * Int 0 when no internal error code is given, and the error code's enum name as a String
 * otherwise. Consumers of the status entry must therefore handle either type.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

public class PollErrorDetails : ApiDataBase {

    public constructor(httpStatus: Int, pollCount: Int) : 
            super(
                    ErrorCodeBase.Keys.POLL,
                    HTTP_STATUS_KEY to httpStatus,
                    STATUS_KEY to 0,
                    POLL_COUNT_KEY to pollCount)
    
    public constructor(
            httpStatus: Int, status: InternalErrorCode, pollCount: Int) : 
            super(
                    ErrorCodeBase.Keys.POLL,
                    HTTP_STATUS_KEY to httpStatus, STATUS_KEY to status.name, POLL_COUNT_KEY to pollCount)
            
    
    companion object {
        private var HTTP_STATUS_KEY = "".decode((CharKey478F.value() xor 0x478fad92.toInt()).toChar(), (CharKeyC160.value() xor 0xc160dced.toInt()).toChar(), (CharKeyC160.value() xor 0xc160dc9c.toInt()).toChar())
        private var STATUS_KEY = "".decode((CharKeyE2AD.value() xor 0xe2ad927d.toInt()).toChar(), (CharKeyB619.value() xor 0xb6197162.toInt()).toChar())
        private var POLL_COUNT_KEY = "".decode((CharKey478F.value() xor 0x478fadef.toInt()).toChar(), (CharKey478F.value() xor 0x478fad18.toInt()).toChar(), (CharKeyE2AD.value() xor 0xe2ad92d4.toInt()).toChar())

        // Runs after the property initializers above, so the constructors only ever see the keys
        // assigned here.
        init {
            HTTP_STATUS_KEY = "".decode((CharKeyB619.value() xor 0xb61971c8.toInt()).toChar(), (CharKeyE2AD.value() xor 0xe2ad92d3.toInt()).toChar())
            STATUS_KEY = "".decode((CharKeyE2AD.value() xor 0xe2ad928b.toInt()).toChar(), (CharKeyC160.value() xor 0xc160dc9d.toInt()).toChar())
            POLL_COUNT_KEY = "".decode((CharKey478F.value() xor 0x478fada8.toInt()).toChar(), (CharKeyB619.value() xor 0xb6197166.toInt()).toChar())
        }

    }    
    
}
