/*
 * Registers a receiver so that from Android 13 (Tiramisu) on it is flagged RECEIVER_NOT_EXPORTED
 * and gets no broadcasts from other apps; older versions use the call without flags.
 */
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

fun Context.registerReceiverCompat(
    broadcastReceiver: BroadcastReceiver?,
    intentFilter: IntentFilter?,
): Intent? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(broadcastReceiver, intentFilter)
    }
}
