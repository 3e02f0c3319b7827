package app.keystore

/** The BLE service's task queue, which also tells mode listeners about mode changes. */
interface KeyStoreHolder : TaskQueue {
    fun registerModeListener(listener: ModeChangeAction)
}
