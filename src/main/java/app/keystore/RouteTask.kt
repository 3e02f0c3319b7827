package app.keystore

import java.util.concurrent.ExecutorService

/** Last task of a route: releases the route's executor once the tasks before it have run. */
class RouteTask(private val executor: ExecutorService) : Runnable {
    override fun run() {
        executor.shutdown()
    }
}
