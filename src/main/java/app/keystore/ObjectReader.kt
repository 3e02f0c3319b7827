/*
 * Exposes a Seos stream as a function that reads its next object on each call.
 */
package app.keystore

import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject

class ObjectReader(private val stream: SeosInputStream) : () -> SeosObject {

    override fun invoke() = stream.readObject()
}
