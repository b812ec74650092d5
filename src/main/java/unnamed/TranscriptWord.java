package unnamed;

/**
 * One word of a transcript line, with times in seconds from the start of the recording.
 */
public final class TranscriptWord {
    public final float start;
    public final float end;
    public final String text;

    public TranscriptWord(float start, float end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
