package app.keystore

/**
 * Queries ReaderStateStore.instance anew on each invocation and returns its current snapshot.
 */
object ReaderStateSupplier : Function0<ReaderStateSnapshot> {
    override fun invoke(): ReaderStateSnapshot {
        return ReaderStateStore.instance.currentState()
    }
}
