package app.keystore

import java.util.concurrent.Semaphore

class SemaphoreGuardedAction(
    val bleController: ReaderController,
    val semaphore: Semaphore,
    val permitCount: Int,
    val action: () -> Unit
) : () -> Unit {

    override fun invoke() {
        runGuarded()
    }

    fun runGuarded() {
        // Blocks until the requested permits are available.
        semaphore.acquire(permitCount)
        bleController.taskQueue.enqueue(Runnable { action(); semaphore.release(permitCount) })
    }
}
