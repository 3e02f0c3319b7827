package com.oblevex.justinmobile.obscured

typealias Flow = TransitionBuilder

typealias FlowGraphBuilder = TransitionBuilder

/**
 * Builds a [FlowGraph]: `from(initialState)` with the transitions `on(event).to(state)`, each followed by the
 * transitions from its target state.
 */
object TransitionBuilder {

    @JvmStatic
    fun from(state: StateName): GraphBuilder = GraphBuilder(state)

    @JvmStatic
    fun on(event: EventId): EventBuilder = EventBuilder(event)

    class GraphBuilder internal constructor(private val initialState: StateName) {
        private val transitions = ArrayList<Transition>()

        fun withTransitions(vararg next: Transition): GraphBuilder = apply { transitions.addAll(next) }

        fun transitions(vararg next: Transition): GraphBuilder = withTransitions(*next)

        fun transit(vararg next: Transition): GraphBuilder = withTransitions(*next)

        fun build(vararg next: Transition): GraphBuilder = withTransitions(*next)

        fun <C : DisconnectEvent> withAction(executor: DefaultTransitionAction): FlowGraph<C> {
            val table = HashMap<StateName, MutableMap<EventId, StateName>>()
            fun collect(from: StateName, list: List<Transition>) {
                for (t in list) {
                    table.getOrPut(from) { HashMap() }[t.event] = t.target
                    collect(t.target, t.next)
                }
            }
            collect(initialState, transitions)
            return FlowGraph(initialState, table, executor)
        }

        fun <C : DisconnectEvent> build(executor: DefaultTransitionAction): FlowGraph<C> = withAction(executor)

        fun <C : DisconnectEvent> action(executor: DefaultTransitionAction): FlowGraph<C> = withAction(executor)
    }

    class EventBuilder internal constructor(private val event: EventId) {
        fun to(state: StateName): Transition = Transition(event, state)

        /** A transition to a state that has no transitions of its own. */
        fun finish(state: StateName): Transition = Transition(event, state)
    }

    class Transition internal constructor(internal val event: EventId, internal val target: StateName) {
        internal val next = ArrayList<Transition>()

        fun then(vararg transitions: Transition): Transition = apply { next.addAll(transitions) }

        fun withTransitions(vararg transitions: Transition): Transition = then(*transitions)

        fun transit(vararg transitions: Transition): Transition = then(*transitions)

        fun build(vararg transitions: Transition): Transition = then(*transitions)
    }
}
