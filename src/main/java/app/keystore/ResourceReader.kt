package app.keystore

import com.assaabloy.mobilekeys.api.SeosResource

class ResourceReader(val resource: SeosResource) : () -> Any {

    override fun invoke(): Any {
        return resource.read()
    }
}
