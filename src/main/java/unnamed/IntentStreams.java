package unnamed;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Reads EXTRA_STREAM through the typed extras of API 33 (TIRAMISU); callers must check the
 * version first. A value of another type reads as null.
 */
public final class IntentStreams {
    private IntentStreams() {
    }

    /**
     * The single stream of an ACTION_SEND, or null.
     */
    public static Uri getStreamUri(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    /**
     * The stream list of an ACTION_SEND_MULTIPLE, or null.
     */
    public static ArrayList<Uri> getStreamUris(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
