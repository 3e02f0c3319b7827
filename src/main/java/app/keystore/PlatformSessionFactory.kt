/*
 * Picks the session implementation by platform API level, with 29 as the threshold.
 */
package app.keystore

import android.os.Build

object PlatformSessionFactory : () -> SessionHandle {
    override fun invoke(): SessionHandle =
        if (Build.VERSION.SDK_INT >= 29) SessionHandleImpl() else ScanEventReceiver()
}
