package app.keystore

import com.assaabloy.seos.access.apdu.StatusWord

/** A command APDU the card could not process, with the status word to answer. */
class CommandException(private val status: StatusWord?, message: String) : RuntimeException(message) {
    fun getCommandStatus(): StatusWord? = status
}
