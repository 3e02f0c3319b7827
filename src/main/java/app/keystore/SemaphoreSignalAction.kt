package app.keystore

import java.util.concurrent.Semaphore

/** Releases a semaphore when the central mode has stopped. */
class SemaphoreSignalAction(private val semaphore: Semaphore) : () -> Unit {
    override fun invoke() {
        semaphore.release()
    }
}
