package unnamed;

import java.util.ArrayList;

/**
 * One line of a transcript, with times in seconds from the start of the recording.
 */
public final class TranscriptSegment {
    public final float start;
    public final float end;
    public final String text;
    public final ArrayList<TranscriptWord> words = new ArrayList<>();

    public TranscriptSegment(float start, float end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
