/*
 * Wraps a Semaphore as a no-argument function, and each invocation releases one permit.
 */
package app.keystore

import java.util.concurrent.Semaphore

class SemaphoreRelease(val semaphore: Semaphore) : Function0<Unit> {
    override fun invoke() {
        releaseSemaphore()
    }
    fun releaseSemaphore() {
        semaphore.release()
    }
}
