package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class Closer {
    private Closer() {
    }

    /**
     * Closes the resource after its body ended. With no cause the close runs plainly and may throw;
     * with a cause, a failure to close is attached to that cause as suppressed, so the caller
     * rethrows the original error.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
