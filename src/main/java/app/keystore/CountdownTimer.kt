package app.keystore

/**
 * A timeout on a device handle's thread: after [timeoutMillis] it hands the scheduled value to the callback.
 * A one-shot timer fires once per start; otherwise it fires every [timeoutMillis] until cancelled.
 */
class CountdownTimer<T> @JvmOverloads constructor(
    private val handle: BleDeviceHandle,
    timerCallback: Callback2<*>,
    private val timeoutMillis: Long,
    private val oneShot: Boolean = false
) {
    @Suppress("UNCHECKED_CAST")
    private val callback = timerCallback as Callback2<Any?>
    private var value: T? = null
    private var deadline = 0L
    private var running = false

    private val tick = Runnable {
        if (running) {
            if (oneShot) {
                running = false
            } else {
                deadline = System.currentTimeMillis() + timeoutMillis
                handle.postDelayed(nextTick(), timeoutMillis)
            }
            callback.onResult(value)
        }
    }

    private fun nextTick(): Runnable = tick

    fun start() {
        running = true
        deadline = System.currentTimeMillis() + timeoutMillis
        handle.replaceDelayed(tick, timeoutMillis)
    }

    fun schedule(value: T) {
        this.value = value
        start()
    }

    fun cancel() {
        running = false
        handle.cancel(tick)
    }

    fun restart() {
        cancel()
        start()
    }

    fun isRunning(): Boolean = running

    fun remainingMillis(): Long = if (running) maxOf(0L, deadline - System.currentTimeMillis()) else timeoutMillis
}
