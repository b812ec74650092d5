package unnamed;

import android.app.NotificationManager;
import android.app.Service;

import com.velrivan.reccoon.ModelDownloadService;
import com.velrivan.reccoon.R;

import java.io.IOException;

/**
 * Kind 0: downloads the model files of a tier on the service's thread, keeps the service's
 * progress and notification current and tells the hooked ModelDownloader; then the service
 * leaves the foreground and stops.
 */
public final class DownloadTask implements Runnable, ProgressListener {
    public final ModelDownloadService service;
    public final int tier;
    public final int kind;

    public DownloadTask(ModelDownloadService service, int tier, int kind) {
        this.service = service;
        this.tier = tier;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            new TranscriptStore(service, tier).downloadAll(tier, this);
            ModelDownloader downloader = ModelDownloadService.downloader;
            if (downloader != null) downloader.onComplete();
        } catch (IOException e) {
            ModelDownloader downloader = ModelDownloadService.downloader;
            if (downloader != null) downloader.onError(e.getMessage());
        } finally {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        }
    }

    @Override
    public void onProgress(long done, long total, String name) {
        ModelDownloadService.downloadedBytes = done;
        ModelDownloadService.totalBytes = total;
        ModelDownloadService.statusText = name;
        int permille = (int) (done * 1000L / Math.max(1L, total));
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(2, service.buildProgressNotification(
                    service.getString(R.string.status_downloading, name, permille / 10), permille));
        }
        ModelDownloader downloader = ModelDownloadService.downloader;
        if (downloader != null) downloader.onProgress(done, total, name);
    }
}
