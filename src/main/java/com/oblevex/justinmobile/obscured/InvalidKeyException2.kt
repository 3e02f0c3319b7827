package com.oblevex.justinmobile.obscured

/**
 * Exception that describes an invalid digital key.
 *
 */
class InvalidKeyException2(s: String) : RuntimeException(s)
