/*
 * Each call reads the next APDU command from the wrapped resource, which may be null.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.seos.access.apdu.ApduCommand

class ResourceReader(val resource: SeosResource) : () -> ApduCommand? {

    override fun invoke(): ApduCommand? {
        return resource.read()
    }
}
