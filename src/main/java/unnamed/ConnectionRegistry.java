package unnamed;

import android.os.Handler;

import java.util.Map;

/**
 * The handler whose thread delivers events, and the callback registered for each key.
 */
public final class ConnectionRegistry {
    public final Handler handler;
    public final Map<SubscriptionKey, SessionHandler> handlers;

    public ConnectionRegistry(Handler handler, Map<SubscriptionKey, SessionHandler> handlers) {
        this.handler = handler;
        this.handlers = handlers;
    }
}
