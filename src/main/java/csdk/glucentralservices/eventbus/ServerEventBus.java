package csdk.glucentralservices.eventbus;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-process event bus. Publishing delivers the event, on the publisher's thread, to every
 * subscription that holds the event's channel. A handler that throws is logged and the other
 * subscriptions still get the event.
 */
public class ServerEventBus implements IServerEventBus {
    private static final String TAG = "ServerEventBus";
    private static final ServerEventBus SHARED = new ServerEventBus();

    private final Object mGlobalToken = new Object();
    private final List<Subscription> mSubscriptions = new CopyOnWriteArrayList<>();

    public static IServerEventBus getShared() {
        return SHARED;
    }

    @Override
    public Object globalToken() {
        return mGlobalToken;
    }

    @Override
    public void publish(Object token, Map<String, Object> e) {
        Object channel = e.get("channel");
        for (Subscription s : mSubscriptions) {
            if (s.mHandler == null || !s.mChannels.contains(channel)) {
                continue;
            }
            try {
                s.mHandler.handleEvent(this, s, s.mId, e);
            } catch (Exception x) {
                Log.e(TAG, "Handler " + s.mId + " failed on " + channel + "/" + e.get("action"), x);
            }
        }
    }

    @Override
    public Object subscribe(Object token, String id, Collection<String> channels, IServerEventHandler handler) {
        Subscription s = new Subscription(id, channels, handler);
        mSubscriptions.add(s);
        return s;
    }

    @Override
    public void unsubscribe(Object token) {
        mSubscriptions.remove(token);
    }

    /**
     * One subscription; the object itself is the token handed back by subscribe.
     */
    private static class Subscription {
        private final String mId;
        private final List<String> mChannels;
        private final IServerEventHandler mHandler;

        private Subscription(String id, Collection<String> channels, IServerEventHandler handler) {
            mId = id;
            mChannels = new ArrayList<>(channels);
            mHandler = handler;
        }
    }
}
