/*
 * Declares a single connect operation that takes a callback, certificate store, settings, device
 * info, a queue of key requests and application properties, and returns a ConnectionResult2.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

interface Connector {
    val session: ConnectionResult2?

    fun connect(callback: MobileKeysCallback?,
                system: CertificateStore?,
                settings: ApiSettingsProvider?,
                info: DeviceInfo?,
                requests: Queue<KeyInfo2?>?,
                props: List<ApplicationProperty?>?): ConnectionResult2?
}
