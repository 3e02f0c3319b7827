package com.oblevex.justinmobile.obscured

/**
 * An event that moves a [FlowGraph] from one state to another.
 */
interface EventId {
    fun describe(): String = toString()

    fun getName(): String = describe()
}
