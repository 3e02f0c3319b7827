package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

typealias StateMachine<C> = FlowGraph<C>

typealias FlowContext = SessionState2

/**
 * State graph built by [TransitionBuilder]: the transitions between states, and the actions run when a
 * state is entered or left or when an event happens.
 */
class FlowGraph<C : DisconnectEvent> internal constructor(
    private val initialState: StateName,
    private val transitions: Map<StateName, Map<EventId, StateName>>,
    private val executor: DefaultTransitionAction,
) {
    private val logger = LoggerFactory.getLogger(FlowGraph::class.java)
    private val enterActions = HashMap<StateName, MutableList<FlowAction<C>>>()
    private val exitActions = HashMap<StateName, MutableList<FlowAction<C>>>()
    private val eventActions = HashMap<EventId, MutableList<FlowAction<C>>>()

    fun onState(state: StateName, action: FlowAction<C>): FlowGraph<C> = apply {
        enterActions.getOrPut(state) { mutableListOf() }.add(action)
    }

    fun onEnter(state: StateName, action: FlowAction<C>): FlowGraph<C> = onState(state, action)

    fun onStateExit(state: StateName, action: FlowAction<C>): FlowGraph<C> = apply {
        exitActions.getOrPut(state) { mutableListOf() }.add(action)
    }

    fun onEvent(event: EventId, action: FlowAction<C>): FlowGraph<C> = apply {
        eventActions.getOrPut(event) { mutableListOf() }.add(action)
    }

    /**
     * Binds [context] to this graph and enters the initial state.
     */
    fun start(context: C) {
        context.graph = this
        context.state = initialState
        executor.execute { enterActions[initialState]?.toList()?.forEach { it.execute(context) } }
    }

    /**
     * Moves [context] along the transition of [event].
     * @throws InvalidEventException when [event] has no transition from the current state.
     */
    @Throws(InvalidEventException::class)
    fun fire(event: EventId, context: C) {
        if (!executor.isBusy && transitions[context.state]?.get(event) == null) {
            throw InvalidEventException("Event ${event.describe()} is not allowed in state ${context.state.describe()}")
        }
        executor.execute { transit(event, context) }
    }

    internal fun send(event: EventId, context: C): Boolean = try {
        fire(event, context)
        true
    } catch (e: InvalidEventException) {
        logger.debug(e.message ?: "")
        false
    }

    private fun transit(event: EventId, context: C) {
        val from = context.state
        val to = transitions[from]?.get(event)
        if (to == null) {
            logger.debug("Event ${event.describe()} ignored in state ${from.describe()}")
            return
        }
        exitActions[from]?.toList()?.forEach { it.execute(context) }
        context.state = to
        eventActions[event]?.toList()?.forEach { it.execute(context) }
        enterActions[to]?.toList()?.forEach { it.execute(context) }
    }
}
