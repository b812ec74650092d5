package unnamed;

import android.text.style.ClickableSpan;
import android.view.View;

import com.velrivan.reccoon.PlayerActivity;

/**
 * A tappable word of the transcript: plays from the word's start.
 */
public final class SpanClickListener extends ClickableSpan {
    public final PlayerActivity activity;
    public final int startMs;

    public SpanClickListener(PlayerActivity activity, int startMs) {
        this.activity = activity;
        this.startMs = startMs;
    }

    @Override
    public void onClick(View view) {
        activity.seekTo(startMs);
    }
}
