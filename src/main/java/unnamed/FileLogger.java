package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Throw helpers: each builds its message from the arguments and throws.
 */
public final class FileLogger {
    private FileLogger() {
    }

    public static void error(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failFor(Uri uri, String prefix) throws IOException {
        throw new IOException(prefix + uri);
    }

    public static void log(File file, String prefix) throws IOException {
        throw new IOException(prefix + file);
    }
}
