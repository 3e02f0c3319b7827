package com.oblevex.justinmobile.obscured

/**
 * A state of a [FlowGraph].
 */
interface StateName {
    fun describe(): String = toString()

    fun getName(): String = describe()

    val label: String
        get() = describe()
}
