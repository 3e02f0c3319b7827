package app.keystore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * [BroadcastReceiver] that listens for state change broadcasts.
 *
 * @param context
 * The [Context] in which this instance is active.
 *
 * @param listener
 * The [Listener] that is notified of state changes.
 */
class StateReceiver(private val context: Context, private val listener: StateReceiver.Listener) :
    BroadcastReceiver() {
    private var registered = false

    /**
     * Creates a [IntentFilter] for this class.
     *
     * @return
     * The created [IntentFilter].
     */
    private fun createFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction(KeyStoreCrypto.StringDecoder2.decodeText("", (KeyStoreCrypto.XorKeyC.key() xor 0xb6197133.toInt()).toChar(),(KeyStoreCrypto.CharKeySourceC.key() xor 0xc160dc94.toInt()).toChar()))

        }
    }

    override fun onReceive(context: Context?, intent: Intent) {
        if (intent.action == KeyStoreCrypto.StringDecoder2.decodeText("", (KeyStoreCrypto.CharKeySourceC.key() xor 0xc160dcf2.toInt()).toChar(),(KeyStoreCrypto.XorKeyC.key() xor 0xb6197166.toInt()).toChar())) {
            // The reported state defaults to 1 when the extra is missing.
            val state = intent.getIntExtra(
                KeyStoreCrypto.StringDecoder2.decode("", (KeyStoreCrypto.CharKeySource.key() xor 0xe2ad92d8.toInt()).toChar(),(KeyStoreCrypto.CharKeySource.key() xor 0xe2ad92df.toInt()).toChar(),(KeyStoreCrypto.CharKeySourceC.key() xor 0xc160dc9f.toInt()).toChar()
                ),
                1
            )

            when (state) {
                3 -> {
                    listener.onReady()
                }
                1 -> {
                    listener.onCancelled()
                }
            }
        }
    }

    /**
     * Registers this instance with the underlying platform.
     */
    fun register() {
        if (!registered) {
            try {
                context.registerReceiver(this, createFilter())
                registered = true
            } catch (ex: IllegalArgumentException) {
                // Ignored.
            }
        }
    }

    /**
     * Unregisters this instance from the underlying platform.
     */
    fun unregister() {
        if (registered) {
            try {
                context.unregisterReceiver(this)
                registered = false
            } catch (ex: IllegalArgumentException) {
                // Ignored.
            }
        }
    }

    /**
     * Communicates state changes to interesting parties.
     */
    interface Listener {
        /**
         * Called when the broadcast reports state 3.
         */
        fun onReady()

        /**
         * Called when the broadcast reports state 1.
         */
        fun onCancelled()
    }
}
