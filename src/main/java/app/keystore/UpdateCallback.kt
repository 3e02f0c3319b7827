package app.keystore

import com.assaabloy.mobilekeys.api.MobileKeysCallback

/** The update job started again when the network came back: the readback sync of the keys. */
class UpdateCallback(private val connection: SeosSeConnection, private val callback: MobileKeysCallback) : SessionFactory2 {
    override fun createSession(): Worker = SessionProvider(connection, callback).createSession()
}
