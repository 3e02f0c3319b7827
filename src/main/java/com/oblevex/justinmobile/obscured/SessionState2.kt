/*
 * Holds a parsed session frame plus inherited data; reset clears both.
 */
package com.oblevex.justinmobile.obscured

public class SessionState2 : SessionBase2() {
    public var session: ParsedFrame? = null

    override fun reset() {
        data = null
        session = null
    }
}
