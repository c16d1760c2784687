package csdk.glucentralservices.eventbus;

import java.util.Map;

/**
 * Receives the events published on the channels it subscribed to, with its own subscription's
 * token and id.
 */
public interface IServerEventHandler {
    void handleEvent(IServerEventBus eb, Object token, String id, Map<String, Object> e) throws Exception;
}
