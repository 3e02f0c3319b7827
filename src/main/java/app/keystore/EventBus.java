/*
 * Delivers events to receivers that are registered by the event's exact runtime class, always on
 * the main thread. register and unregister keep a static map from class to receiver set. post only
 * queues a message on the main-looper Handler if that class currently has an entry. When the
 * message is handled, deliver calls every receiver then registered. One instance is created lazily
 * from the application context.
 */
package app.keystore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.assaabloy.mobilekeys.api.EventReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus {
    private static final Logger LOG = LoggerFactory.getLogger(EventBus.class);

    /**
     * Static, so it is shared by every instance. Every read and write synchronizes on this map.
     */
    private static final Map<Class<?>, Set<EventReceiver>> receiversByType = new HashMap<Class<?>, Set<EventReceiver>>();

    private static EventBus instance = null;

    private static final Object lock = new Object();

    private final Handler handler;

    private EventBus(Context context) {
        // Bound to the main looper, so onEvent runs on the main thread whichever thread called
        // post.
        this.handler = new Handler(context.getMainLooper()) {
            public void handleMessage(Message msg) {
                // If the receivers were removed between post and handling, deliver returns false
                // and the message goes to the default handling.
                if(!deliver((EventBus.EventPayload) msg.obj)) {
                    super.handleMessage(msg);
                }
            }
        };
    }

    public static EventBus getInstance(Context context) {
        synchronized(lock) {
            if(instance == null) {
                // Keeps the application context, not the caller's, so the singleton holds no
                // short-lived Context.
                instance = new EventBus(context.getApplicationContext());
            }

            return instance;
        }
    }

    private boolean deliver(EventBus.EventPayload payload) {
        synchronized(receiversByType) {
            boolean delivered = false;
            // Lookup is by exact class: a receiver registered for a superclass is not found for a
            // subclass event.
            Set receivers = (Set)receiversByType.get(payload.event.getClass());
            if(receivers != null && !receivers.isEmpty()) {
                // Iterates a copy, so a receiver that registers or unregisters during onEvent does
                // not change the set being looped over. Receivers still run while holding the map
                // lock, so other threads' register calls wait until delivery ends.
                List<EventReceiver> r = new ArrayList<EventReceiver>(receivers);
                payload.event.getClass().getSimpleName();
                Integer.valueOf(receiversByType.size());
                for(EventReceiver receiver : r) {
                    receiver.onEvent(payload.event);
                    delivered = true;
                }
            }

            return delivered;
        }
    }

    public void post(Object event) {
        synchronized(receiversByType) {
            // Events with no registered class are dropped right away and never queued.
            if(receiversByType.get(event.getClass()) != null) {
                EventPayload payload = new EventPayload();
                payload.event = event;
                Message message = this.handler.obtainMessage(0, payload);
                this.handler.sendMessage(message);
            }
        }
    }

    public void register(EventReceiver receiver, Class<?> eventType) {
        synchronized(receiversByType) {
            Set event = (Set)receiversByType.get(eventType);
            // Creates the set the first time a class is registered; duplicates collapse because it
            // is a HashSet.
            if(event == null) {
                event = new HashSet();
                receiversByType.put(eventType, event);
            }

            ((Set)event).add(receiver);
        }
    }

    public void unregister(EventReceiver receiver, Class<?> eventType) {
        synchronized(receiversByType) {
            Set receivers = (Set)receiversByType.get(eventType);
            if(receivers != null) {
                receivers.remove(receiver);
                // Drops the empty set, so later posts of that class are not queued.
                if(receivers.isEmpty()) {
                    receiversByType.remove(eventType);
                }
            }
        }
    }

    private static class EventPayload {
        public Object event;

        private EventPayload() {
        }
    }
}
