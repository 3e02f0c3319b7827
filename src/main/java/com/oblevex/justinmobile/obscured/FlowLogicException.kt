package com.oblevex.justinmobile.obscured

/**
 * Violation of the logic of a [FlowGraph].
 */
open class FlowLogicException(message: String) : Exception(message)
