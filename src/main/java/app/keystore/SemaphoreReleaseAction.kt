package app.keystore

import java.util.concurrent.Semaphore
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

// Callback that releases the given semaphore when invoked.
class SemaphoreReleaseAction(@JvmField val semaphore: Semaphore) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        releaseSemaphore()
    }

    fun releaseSemaphore() {
        this.semaphore.release()
    }
}
