package unnamed;

import android.view.View;

import com.velrivan.reccoon.PlayerActivity;
import com.velrivan.reccoon.R;

/**
 * Shows the model download in the player, on the UI thread; transcription starts once it is done.
 */
public final class DownloadListener implements ModelDownloader {
    public final PlayerActivity activity;

    public DownloadListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(long done, long total, String name) {
        int permille = (int) (done * 1000L / Math.max(1L, total));
        activity.runOnUiThread(() -> {
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.progressBar.setIndeterminate(false);
            activity.progressBar.setProgress(permille);
            activity.statusText.setText(activity.getString(R.string.status_downloading, name, permille / 10));
        });
    }

    @Override
    public void onComplete() {
        activity.runOnUiThread(() -> activity.startTranscription(1));
    }

    @Override
    public void onError(String message) {
        activity.runOnUiThread(() -> {
            activity.progressBar.setVisibility(View.GONE);
            activity.statusText.setText(message);
            activity.transcribeButton.setEnabled(true);
        });
    }
}
