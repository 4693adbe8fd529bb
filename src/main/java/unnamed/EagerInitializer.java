package unnamed;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Keeps the binding chain installed at class load. Each bind or transform wraps the rest of the
 * chain in a (type or step, rest) entry.
 */
public final class EagerInitializer {
    private static volatile Object installed;

    private EagerInitializer() {
    }

    /**
     * A later install replaces the earlier chain.
     */
    public static void install(Object chain) {
        installed = chain;
    }

    public static Map.Entry<Object, Object> bind(Class<?> type, Object target) {
        return new AbstractMap.SimpleImmutableEntry<>(type, target);
    }

    public static Map.Entry<Object, Object> transform(int step, Object target) {
        return new AbstractMap.SimpleImmutableEntry<>(step, target);
    }

    /**
     * The exception for a dispatch that cannot be served; its message names the handler.
     */
    public static RuntimeException createException(Object handler) {
        return new IllegalStateException("No dispatch for handler " + handler);
    }
}
