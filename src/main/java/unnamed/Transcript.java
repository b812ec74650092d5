package unnamed;

import java.util.ArrayList;

/**
 * A recording's transcript as the player shows and stores it; savedPath is the JSON file's path.
 */
public final class Transcript {
    public final ArrayList<TranscriptSegment> segments = new ArrayList<>();
    public String language = "";
    public String savedAt;
    public String savedPath;
}
