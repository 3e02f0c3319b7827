package app.keystore

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/** Holds the executor of a pending fallback route until the fallback takes it. */
class RouteHolder(executor: ExecutorService) {
    private var pending: ExecutorService? = executor

    companion object {
        /** True while a route is running. */
        @JvmStatic
        val runningProperty = AtomicBoolean(false)

        @JvmStatic
        fun takeTask(holder: RouteHolder): ExecutorService? = synchronized(holder) {
            holder.pending.also { holder.pending = null }
        }
    }
}
