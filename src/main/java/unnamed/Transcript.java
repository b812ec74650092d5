package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A recording's transcript as the player shows and stores it; savedPath is the JSON file's path.
 */
public final class Transcript {
    public final List<TranscriptSegment> segments = new ArrayList<>();
    public String language = "";
    public String savedAt;
    public String savedPath;
}
