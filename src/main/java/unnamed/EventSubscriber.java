/*
 * Receives connection events and posts each one to the registry's Handler, wrapped in a
 * DeliveryRunnable. deliver passes an event to whichever SessionHandler is registered under this
 * subscriber's key.
 */
package unnamed;

import android.os.Handler;

import java.util.Set;

public final class EventSubscriber implements ConnectionListener {
    public final ConnectionRegistry registry;
    public final Transport transport;
    public final SubscriptionKey key;
    public ConnectionSession session;
    public Set<Object> pending;
    public boolean closed;

    public EventSubscriber(ConnectionRegistry registry, Transport transport, SubscriptionKey key) {
        this.registry = registry;
        this.session = null;
        this.pending = null;
        this.closed = false;
        this.transport = transport;
        this.key = key;
    }

    @Override
    public void onEvent(SessionEvent event) {
        Handler handler = registry.handler;
        DeliveryRunnable task = new DeliveryRunnable(this, event, 6, false);
        handler.post(task);
    }

    public void deliver(SessionEvent event) {
        // The lookup is repeated for each event, so once no handler is registered under the key,
        // later events are dropped silently.
        SessionHandler callback = registry.handlers.get(key);
        if (callback != null) {
            callback.handle(event);
        }
    }
}
