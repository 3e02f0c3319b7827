/*
 * Decodes one status byte into proximity, RF3 link state, message state and a pending flag,
 * reading fixed bits again on every access. For RF3, bit 4 alone gives INI, bit 5 alone gives
 * LINK, both give LOST and neither gives OFF.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.obscured.BitUtils.isSet

class StatusFlags(private val status: Byte) {
    enum class Proximity {
        NEAR, REMOTE
    }

    enum class Rf3State {
        RF3_OFF, RF3_INI, RF3_LINK, RF3_LOST
    }

    enum class MessageState {
        NO_MESSAGES, WITH_MESSAGES
    }

    val proximity: Proximity get() =
        if (status.isSet(0)) Proximity.REMOTE else Proximity.NEAR

    // Bits 4 and 5 together encode the RF3 link state
    val rf3State: Rf3State get() =
        if (status.isSet(4) && status.isSet(5)) Rf3State.RF3_LOST else
            if (status.isSet(4) && !status.isSet(5)) Rf3State.RF3_INI else
                if (!status.isSet(4) && !status.isSet(5)) Rf3State.RF3_OFF else
                    Rf3State.RF3_LINK

    val messageState: MessageState get() =
        if (status.isSet(2)) MessageState.WITH_MESSAGES else MessageState.NO_MESSAGES

    fun hasPendingFlag(): Boolean = status.isSet(1)
}
