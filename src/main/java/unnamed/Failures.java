package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Throw helpers: each builds its message from the arguments and throws.
 */
public final class Failures {
    private Failures() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failFor(Uri uri, String prefix) throws IOException {
        throw new IOException(prefix + uri);
    }

    public static void failFor(File file, String prefix) throws IOException {
        throw new IOException(prefix + file);
    }
}
