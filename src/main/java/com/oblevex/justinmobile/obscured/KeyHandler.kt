/*
 * Receives a retrieved digital key and lists its supported command names.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey

internal interface KeyHandler {
    fun onDigitalKey(digitalKey: DigitalKey)
    fun getSupportedCommands(): Array<String>
}
