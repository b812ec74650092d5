/*
 * Foreground service that downloads a model on a background thread. onStartCommand accepts only
 * the DOWNLOAD_MODEL action with a valid model extra and enters the foreground with a progress
 * notification. Unless a download is already running, it resets the shared static progress fields,
 * takes a partial wake lock and starts a DownloadTask thread. onDestroy releases the lock and
 * clears the downloading flag. Every return is START_NOT_STICKY, so a killed service is not
 * restarted.
 */
package com.velrivan.reccoon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import unnamed.DownloadTask;
import unnamed.Failures;
import unnamed.ForegroundCompat;
import unnamed.ModelDownloader;
import unnamed.NotificationBuilder;

public class ModelDownloadService extends Service {
    /**
     * These are static and volatile so the download thread and other components see updates
     * without locking this instance.
     */
    public static volatile boolean downloading;
    public static volatile long downloadedBytes;
    public static volatile long totalBytes;
    public static volatile String statusText = "";
    public static volatile ModelDownloader downloader;
    public PowerManager.WakeLock wakeLock;

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start commands.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !"com.velrivan.reccoon.action.DOWNLOAD_MODEL".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Only the PARAKEET_V3 model is accepted.
        try {
            // A missing extra throws here and is caught below, which stops the service.
            String modelName = intent.getStringExtra("model");
            if (modelName == null) {
                throw new NullPointerException("Name is null");
            }
            if (!modelName.equals("PARAKEET_V3")) {
                Failures.fail("No enum constant com.velrivan.reccoon.ModelRepository.Model.".concat(modelName));
            }
        } catch (Exception ex) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Notification notification = buildProgressNotification(
                getString(R.string.status_downloading, "", 0), 0);
        // The foreground is entered before the duplicate check, so every accepted start request
        // calls into foreground mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.showForeground(this, notification);
        } else {
            startForeground(2, notification);
        }

        if (downloading) {
            return START_NOT_STICKY;
        }

        downloading = true;
        downloadedBytes = 0L;
        totalBytes = 671122626L;
        statusText = "";

        // Wake lock failures are swallowed, so the download still starts without a lock.
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "reccoon:model-download");
                // The timed acquire releases the lock by itself after 7,200,000 ms, which is two
                // hours.
                wakeLock.acquire(2 * 60 * 60 * 1000L);
            }
        } catch (Exception ignored) {}

        new Thread(new DownloadTask(this, 1, 0), "reccoon-model-download").start();

        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        releaseWakeLock();
        downloading = false;
        super.onDestroy();
    }

    public final void releaseWakeLock() {
        try {
            // isHeld covers a timed lock that has already expired, since releasing an unheld lock
            // throws.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
        wakeLock = null;
    }

    public final Notification buildProgressNotification(String text, int progress) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created only the first time; later calls reuse it.
        if (manager != null && manager.getNotificationChannel("reccoon_model_download") == null) {
            NotificationChannel channel = new NotificationChannel(
                    "reccoon_model_download",
                    getString(R.string.model_download_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        NotificationBuilder builder = new NotificationBuilder(this, "reccoon_model_download");
        builder.contentTitle = NotificationBuilder.prepareText(getString(R.string.model_download_title));
        builder.contentText = NotificationBuilder.prepareText(text);
        Notification built = builder.notification;
        built.icon = android.R.drawable.stat_sys_download;
        built.flags |= Notification.FLAG_ONGOING_EVENT;
        builder.priority = Notification.PRIORITY_LOW;
        // Progress is counted in thousandths, so 500 shows half.
        builder.progressMax = 1000;
        builder.progress = progress;
        return builder.build();
    }
}
