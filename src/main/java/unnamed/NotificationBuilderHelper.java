package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

/**
 * Static pass-throughs to the platform Notification builder setters. Each returns the setter's
 * result so calls can be chained. Declared abstract because nothing here needs an instance.
 */
public abstract class NotificationBuilderHelper {

  public static Notification.Action.Builder setAllowGeneratedReplies(Notification.Action.Builder paramBuilder, boolean paramBoolean) {
      return paramBuilder.setAllowGeneratedReplies(paramBoolean);
  }

  public static Notification.Builder setCustomBigContentView(Notification.Builder paramBuilder, RemoteViews paramRemoteViews) {
      return paramBuilder.setCustomBigContentView(paramRemoteViews);
  }
    
  public static Notification.Builder setCustomContentView(Notification.Builder paramBuilder, RemoteViews paramRemoteViews) {
      return paramBuilder.setCustomContentView(paramRemoteViews);
  }
    
  public static Notification.Builder setCustomHeadsUpContentView(Notification.Builder paramBuilder, RemoteViews paramRemoteViews) {
      return paramBuilder.setCustomHeadsUpContentView(paramRemoteViews);
  }
    
  public static Notification.Builder setRemoteInputHistory(Notification.Builder paramBuilder, CharSequence[] paramArrayOfCharSequence) {
      return paramBuilder.setRemoteInputHistory(paramArrayOfCharSequence);
  }
}
