package app.keystore

/** Builds the reader controller's pending actions. */
class ActionFactory {
    fun create(action: () -> Unit): ModeAction = ModeAction(action)
}
