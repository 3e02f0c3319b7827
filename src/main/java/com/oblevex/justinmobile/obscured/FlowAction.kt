package com.oblevex.justinmobile.obscured

/**
 * Action run by a [FlowGraph] when a state is entered or left, or when an event happens.
 */
fun interface FlowAction<C> {
    fun execute(context: C)
}
