package app.keystore

import com.assaabloy.seos.access.SessionParameters

interface SessionState2 {
    fun withDefaults(): SessionParameters

    /** Opens the secure channel of a BLE reader session. */
    fun createChannel(): SecureChannel5
}
