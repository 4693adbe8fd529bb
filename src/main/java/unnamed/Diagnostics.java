package unnamed;

public final class Diagnostics {
    private Diagnostics() {
    }

    /**
     * Always throws an IllegalStateException with the given message; it never returns.
     */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
