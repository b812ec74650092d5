package unnamed;

/**
 * A marker in a recording: its 1-based index, its position in sample frames and its label. The
 * recorder writes it into the WAV, the marker store keeps it as JSON and the player shows it.
 */
public final class Marker {
    public final int index;
    public final long sampleOffset;
    public final String label;

    public Marker(int index, long sampleOffset, String label) {
        this.index = index;
        this.sampleOffset = sampleOffset;
        this.label = label;
    }
}
