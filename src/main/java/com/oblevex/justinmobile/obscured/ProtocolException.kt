/*
 * Unchecked exception with a message, thrown by CommandDispatcher when packet handling fails.
 */
package com.oblevex.justinmobile.obscured

class ProtocolException(message: String) : RuntimeException(message)
