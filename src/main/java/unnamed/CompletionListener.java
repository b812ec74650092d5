package unnamed;

import android.media.MediaPlayer;

import com.velrivan.reccoon.PlayerActivity;

/**
 * Playback reached the end: back to the start, with the play button showing play.
 */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final PlayerActivity activity;

    public CompletionListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        player.seekTo(0);
        activity.seekBar.setProgress(0);
        activity.updatePlayButton();
        activity.updateTimeLabel();
    }
}
