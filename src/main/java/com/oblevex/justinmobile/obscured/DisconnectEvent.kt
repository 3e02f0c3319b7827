package com.oblevex.justinmobile.obscured

/**
 * Context that a [FlowGraph] runs on: it holds the current state and sends events to its graph.
 */
open class DisconnectEvent {
    internal var graph: FlowGraph<*>? = null

    lateinit var state: StateName

    /**
     * Sends [event] to the graph; an event that has no transition from the current state is ignored.
     * @return false when the event was ignored.
     */
    @Suppress("UNCHECKED_CAST")
    fun sendEvent(event: EventId): Boolean =
        (graph as FlowGraph<DisconnectEvent>?)?.send(event, this) ?: false

    fun fireEvent(event: EventId): Boolean = sendEvent(event)

    /**
     * Sends [event] to the graph.
     * @throws FlowLogicException when the event has no transition from the current state.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(FlowLogicException::class)
    fun triggerEvent(event: EventId) {
        val flow = graph as FlowGraph<DisconnectEvent>? ?: throw FlowLogicException("Context not started")
        flow.fire(event, this)
    }
}
