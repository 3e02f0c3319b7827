/*
 * Declares parsing raw bytes into a DigitalKey paired with a Boolean, plus key retrieval.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey

interface DigitalKeyParser {
  fun parseKey(data: ByteArray): Pair<DigitalKey, Boolean>
  fun getKey(): DigitalKey?
}
