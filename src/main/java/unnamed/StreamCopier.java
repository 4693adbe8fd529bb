package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {
    private StreamCopier() {
    }

    /**
     * Copies everything left in the input to the output in 8,192-byte chunks and returns the number
     * of bytes copied. Neither stream is closed.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        long copied = 0L;
        byte[] buffer = new byte[8192];
        int read = input.read(buffer);
        while (read >= 0) {
            output.write(buffer, 0, read);
            copied += read;
            read = input.read(buffer);
        }
        return copied;
    }
}
