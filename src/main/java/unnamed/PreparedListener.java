package unnamed;

import android.media.MediaPlayer;

import com.velrivan.reccoon.PlayerActivity;

/**
 * The player is ready: the controls come alive, the seek bar spans the recording.
 */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final PlayerActivity activity;

    public PreparedListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        activity.playerReady = true;
        activity.seekBar.setMax(player.getDuration());
        activity.updateTimeLabel();
    }
}
