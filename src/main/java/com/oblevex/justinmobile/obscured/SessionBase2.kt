package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * State of a BLE session: the context of its [FlowGraph], the data received and the error that ended it.
 */
abstract class SessionBase2 : DisconnectEvent() {
    var data: ByteArray? = null
    var exception: JustinException? = null

    abstract fun reset()
}
