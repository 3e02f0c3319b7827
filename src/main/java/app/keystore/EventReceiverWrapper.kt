/*
 * Connects an event bus subscription to a typed listener: registering stores the listener and
 * subscribes for eventClass, onEvent forwards each event with the listener to the callback, and
 * unregistering clears it and unsubscribes.
 */
package app.keystore

import android.content.Context
import com.assaabloy.mobilekeys.api.EventReceiver

open class EventReceiverWrapper<ListenerType>(
    context: Context,
    private val eventClass: Class<*>,
    private val callback: EventReceivedCallback<ListenerType>
) : EventReceiver {

    private val eventManager = EventBus.getInstance(context.applicationContext)
    private var listener: ListenerType? = null

    interface EventReceivedCallback<ListenerType> {
        fun eventReceived(listener: ListenerType, event: Any)
    }

    override fun onEvent(event: Any) {
        // Events delivered while no listener is set are dropped silently.
        listener?.let { callback.eventReceived(it, event) }
    }

    open fun registerReceiver(listener: ListenerType) {
        this.listener = listener
        eventManager.register(this, eventClass)
    }

    open fun unregisterReceiver() {
        listener = null
        eventManager.unregister(this, eventClass)
    }
}
