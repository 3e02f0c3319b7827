/*
 * Holds a name and key next to the inherited data; reset clears all three.
 */
package com.oblevex.justinmobile.obscured

public class NamedKeyState : SessionBase2() {
    public var name: String? = null
    public var key: AuditPayloadBuilder? = null

    override fun reset() {
        name = null
        data = null
        key = null
    }
}
