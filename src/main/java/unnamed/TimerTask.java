package unnamed;

import com.velrivan.reccoon.PlayerActivity;

/**
 * Kind 10, the player's position updater: moves the seek bar and time label with playback, then
 * posts itself again; the screen's onDestroy removes it. A bar that the user holds is left alone.
 */
public final class TimerTask implements Runnable {
    private static final long INTERVAL_MS = 200;

    public final int kind;
    public final PlayerActivity activity;

    public TimerTask(int kind, PlayerActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.player != null && activity.playerReady && !activity.seekBar.isPressed()) {
            activity.seekBar.setProgress(activity.player.getCurrentPosition());
            activity.updateTimeLabel();
        }
        activity.mainHandler.postDelayed(this, INTERVAL_MS);
    }
}
