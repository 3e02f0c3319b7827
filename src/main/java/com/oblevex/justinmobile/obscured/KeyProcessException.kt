package com.oblevex.justinmobile.obscured

/**
 * Unchecked exception used internally
 */
class KeyProcessException(
  s: String
) : RuntimeException(s)
