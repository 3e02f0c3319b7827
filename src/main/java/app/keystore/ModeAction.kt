package app.keystore

/** A pending action of the reader controller, run once the current mode change is done. */
class ModeAction(private val action: () -> Unit) {
    fun run() = action()
}
