package unnamed;

public final class Equality {
    private Equality() {
    }

    /**
     * Null-safe equals: two nulls are equal, otherwise first.equals(second).
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
