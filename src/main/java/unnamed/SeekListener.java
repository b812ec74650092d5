package unnamed;

import android.widget.SeekBar;

import com.velrivan.reccoon.PlayerActivity;

/**
 * Dragging the seek bar shows the target time; releasing it seeks there.
 */
public final class SeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PlayerActivity activity;

    public SeekListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        activity.lastSeekPosition = progress;
        activity.timeText.setText(TextFormatter.formatTime(progress) + " / "
                + TextFormatter.formatTime(seekBar.getMax()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (activity.player == null || !activity.playerReady) return;
        activity.player.seekTo(activity.lastSeekPosition);
        activity.updateTimeLabel();
    }
}
