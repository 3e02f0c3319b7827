package com.oblevex.justinmobile.obscured

/**
 * Runs the transitions of a [FlowGraph] one after the other on the calling thread: a transition started
 * by an action of another transition runs when that one has finished.
 */
open class DefaultTransitionAction {
    private val queue = ArrayDeque<() -> Unit>()
    private var running = false

    val isBusy: Boolean
        get() = running

    fun execute(task: () -> Unit) {
        queue.addLast(task)
        if (running) return
        running = true
        try {
            while (queue.isNotEmpty()) {
                queue.removeFirst().invoke()
            }
        } catch (e: Throwable) {
            queue.clear()
            throw e
        } finally {
            running = false
        }
    }
}
