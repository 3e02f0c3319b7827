package com.oblevex.justinmobile.obscured

/**
 * Thrown when an event has no transition from the current state.
 */
class InvalidEventException(message: String) : FlowLogicException(message)
