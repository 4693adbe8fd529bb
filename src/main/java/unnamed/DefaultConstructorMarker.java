package unnamed;

/**
 * Marks the synthetic constructor overload; it is never instantiated and callers pass null.
 */
public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
