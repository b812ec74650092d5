package unnamed;

import android.app.Notification;
import android.content.Context;

/**
 * Collects a notification's parts in public fields; build() makes the platform Notification from
 * all of them. Callers set the small icon and flags on {@link #notification}.
 */
public final class NotificationBuilder {
    /** Texts longer than this are cut, as the platform keeps no more. */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public int priority;
    public int progressMax;
    public int progress;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitLength(CharSequence text) {
        if (text == null || text.length() <= MAX_TEXT_LENGTH) return text;
        return text.subSequence(0, MAX_TEXT_LENGTH);
    }

    public static CharSequence prepareText(CharSequence text) {
        return limitLength(text);
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setPriority(priority);
        if (progressMax > 0) {
            builder.setProgress(progressMax, progress, false);
        }
        Notification built = builder.build();
        built.flags |= notification.flags;
        return built;
    }
}
