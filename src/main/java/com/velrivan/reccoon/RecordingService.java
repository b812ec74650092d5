/*
 * Runs as a started foreground service showing a low-importance ongoing notification, and stops on
 * a dedicated stop action. Each start without that action makes sure the notification channel
 * exists, builds the notification and promotes the service to the foreground; binding is not
 * supported.
 */
package com.velrivan.reccoon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import unnamed.ForegroundCompat;
import unnamed.NotificationBuilder;

public class RecordingService extends Service {

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action removes the notification and ends the service; START_NOT_STICKY keeps
        // the system from recreating it after it is killed.
        if (intent != null && "com.example.reccoon.action.STOP".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created only when absent, so repeated starts reuse it.
        if (manager != null && manager.getNotificationChannel("reccoon_recording") == null) {
            NotificationChannel channel = new NotificationChannel("reccoon_recording",
                     getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        NotificationBuilder builder = new NotificationBuilder(this, "reccoon_recording");
        builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.app_name));
        builder.contentText = NotificationBuilder.limitLength(getString(R.string.notification_recording));
        Notification base = builder.notification;
        base.icon = R.drawable.ic_rec_dot;
        base.flags |= Notification.FLAG_ONGOING_EVENT;
        builder.priority = Notification.PRIORITY_LOW;
        Notification notification = builder.build();
        // From Android Q on, promotion goes through ForegroundCompat; older versions call
        // startForeground with id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.start(this, notification);
        } else {
            startForeground(1, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

}
