/*
 * Wraps the shared central-services event bus behind an abstract GluEventBus, so callers work
 * whether or not that library is present at runtime. Class loading picks RealEventBus when the
 * server bus can be reached and otherwise DisconnectedEventBus. That bus drops publishes and
 * answers each subscribe with an immediate "unsubscribed" event. Event carries channel, action,
 * sender and data as public fields and also serves as a read-only Map of those four keys, which is
 * how it crosses to and from the server bus.
 */
package csdk.gluapptracking.eventbus;

import android.util.Log;

import androidx.annotation.NonNull;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class GluEventBus {
    /**
     * Static fields initialise in textual order, so DISCONNECTED must come before SHARED:
     * createEventBus can return it, and swapping the two would leave SHARED null.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    public static final GluEventBus SHARED = createEventBus();
    /**
     * Taken from whichever bus SHARED holds; on the disconnected bus it is that bus object itself.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    private static GluEventBus createEventBus() {
        try {
            return new RealEventBus(ServerEventBus.getShared());
        } catch (NoClassDefFoundError e) {
            return DISCONNECTED;
        }
    }
    
    public interface IEventHandler {
        void handleEvent(GluEventBus eb, Object token, String id, Event e) throws Exception;
    }

    /**
     * The Map view is fixed at four keys and rejects every mutator, though the public fields stay
     * writable.
     */
    public static class Event implements Map<String, Object> {
        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() {
        }

        public Event(String ch, String act, String send, Map<String, Object> dt) {
            channel = ch;
            action = act;
            sender = send;
            data = dt;
        }

        @Override
        public int size() {
            // Always 4, since keySet returns the constant key set whatever the fields hold.
            return keySet().size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean containsKey(Object key) {
            // True for the four key names even when the matching field is null.
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return values().contains(value);
        }

        @Override
        public Object get(Object key) {
            if (key == null) {
                return null;
            } else if (key.equals(EVT_CHANNEL)) {
                return channel;
            } else if (key.equals(EVT_ACTION)) {
                return action;
            } else if (key.equals(EVT_SENDER)) {
                return sender;
            } else if (key.equals(EVT_DATA)) {
                return data;
            }

            // Unknown keys and null-valued fields both give null, so get alone cannot tell them
            // apart.
            return null;
        }

        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(@NonNull Map<? extends String, ?> map) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @NonNull
        @Override
        public Set<String> keySet() {
            return KEYS;
        }

        @NonNull
        @Override
        public Collection<Object> values() {
            return Arrays.asList(channel, action, sender, data);
        }

        @NonNull
        @Override
        public Set<Entry<String, Object>> entrySet() {
            // Builds a fresh set on every call; the entries are immutable, so setValue through
            // them throws.
            Set<Map.Entry<String, Object>> entries = new HashSet<>();
            entries.add(new AbstractMap.SimpleImmutableEntry<>(EVT_CHANNEL, channel));
            entries.add(new AbstractMap.SimpleImmutableEntry<>(EVT_ACTION, action));
            entries.add(new AbstractMap.SimpleImmutableEntry<>(EVT_SENDER, sender));
            entries.add(new AbstractMap.SimpleImmutableEntry<>(EVT_DATA, data));
            return entries;
        }
    }

    protected abstract Object globalToken();
    public abstract boolean isConnected();
    public abstract void publish(Object token, Event e);
    public abstract Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler);
    public abstract void unsubscribe(Object token);

    private static class RealEventBus extends GluEventBus {
        private final IServerEventBus mEventBus;

        public RealEventBus(IServerEventBus eb) {
            mEventBus = eb;
        }

        @Override
        public Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler) {
            // Adapts the typed handler to the server's map-based callback, rebuilding an Event
            // from the four keys of each incoming map.
            IServerEventHandler h;
            if (handler != null) {
                h = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eb, Object token, String id, Map<String, Object> e)
                            throws Exception {
                        // A null map reaches the handler as a null event, and the casts throw
                        // ClassCastException if a value is not of the expected type.
                        Event event = null;
                        if (e != null) {
                            event = new Event();
                            event.channel = (String)e.get(EVT_CHANNEL);
                            event.action = (String)e.get(EVT_ACTION);
                            event.sender = (String)e.get(EVT_SENDER);
                            event.data = (Map<String, Object>)e.get(EVT_DATA);
                        }
                        // Passes this wrapper bus rather than the server bus, together with the
                        // token the server supplied with this callback.
                        handler.handleEvent(RealEventBus.this, token, id, event);
                    }
                };
            } else {
                h = null;
            }

            return mEventBus.subscribe(token, id, channels, h);
        }

        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }

        @Override
        public void publish(Object token, GluEventBus.Event e) {
            // Event is itself a Map, so it goes to the server bus unconverted.
            mEventBus.publish(token, e);
        }

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }

        @Override
        public boolean isConnected() {
            return true;
        }
    }

    private static class DisconnectedEventBus extends GluEventBus {
        @Override
        public Object subscribe(Object token, String id, Collection<String> channels, IEventHandler handler) {
            // Tells the handler at once that it is unsubscribed, with null data. An exception from
            // the handler is logged and swallowed, and the returned token is null.
            if (handler != null) {
                try {
                    handler.handleEvent(this, token, id, new Event("#me", "unsubscribed", "@eb.disconnected", null));
                } catch (Exception e) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }

            return null;
        }

        @Override
        public void unsubscribe(Object token) {
        }

        @Override
        public void publish(Object token, Event e) {
        }

        @Override
        protected Object globalToken() {
            // Returning the bus itself keeps GLOBAL_TOKEN non-null without a server bus.
            return this;
        }

        @Override
        public boolean isConnected() {
            return false;
        }
    }

    private static Set<String> createKeys() {
        Set<String> keys = new HashSet<>();
        keys.add(EVT_CHANNEL);
        keys.add(EVT_ACTION);
        keys.add(EVT_SENDER);
        keys.add(EVT_DATA);
        return keys;
    }

    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";
    /**
     * Assigned after SHARED and GLOBAL_TOKEN during class initialisation; Event reads it only when
     * its methods are called.
     */
    private static final Set<String> KEYS = createKeys();
}
