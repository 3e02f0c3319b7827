package app.keystore

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

interface Connector {
    val session: ConnectionResult2?

    fun connect(callback: MobileKeysCallback?,
                system: HttpMethod?,
                settings: ApiSettingsProvider?,
                info: DeviceInfo?,
                requests: Queue<QueuedRequest?>?,
                props: List<ApplicationProperty?>?): ConnectionResult2?
}
