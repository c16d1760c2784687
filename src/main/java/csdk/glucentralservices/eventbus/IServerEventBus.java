package csdk.glucentralservices.eventbus;

import java.util.Collection;
import java.util.Map;

/**
 * An event bus: an event is a map whose "channel" entry names the channel it is published on.
 */
public interface IServerEventBus {
    Object globalToken();

    void publish(Object token, Map<String, Object> e);

    /**
     * Returns the new subscription's token, which unsubscribe takes.
     */
    Object subscribe(Object token, String id, Collection<String> channels, IServerEventHandler handler);

    void unsubscribe(Object token);
}
