package unnamed;

import java.util.Locale;

public final class TextFormatter {
    private TextFormatter() {
    }

    /** A recording name as its title: "REC_2026-12-17_10-15-00" reads "REC 2026-12-17 10-15-00". */
    public static String formatName(String name) {
        return name.replace('_', ' ');
    }

    /** "m:ss", or "h:mm:ss" from one hour on; a negative time shows as 0:00. */
    public static String formatTime(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The little-endian 32-bit value at offset. */
    public static int readLe32(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }
}
