package app.keystore

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface NfcHostCallbacks {
    fun onResponse(response: ResponseWrapper)
    fun getEventBus(): EventBus
    fun getToken(): Any?
    fun getPayload(): Any?
    fun getName(): String
    fun getLogger(): Logger
    fun parse(status: StatusWord): Any? = null
}
