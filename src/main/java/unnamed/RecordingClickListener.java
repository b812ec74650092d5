package unnamed;

import android.view.View;

import com.velrivan.reccoon.PlayerActivity;
import com.velrivan.reccoon.WavRecorder;

/**
 * Plays from a place in the recording: kind 1 a transcript line (a TranscriptSegment), kind 2 a
 * marker (a Marker, in sample frames).
 */
public final class RecordingClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final Object item;
    public final int kind;

    public RecordingClickListener(PlayerActivity activity, Object item, int kind) {
        this.activity = activity;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 1:
                activity.seekTo((int) (((TranscriptSegment) item).start * 1000));
                break;
            default:
                activity.seekTo((int) (((Marker) item).sampleOffset * 1000L / WavRecorder.SAMPLE_RATE));
        }
    }
}
