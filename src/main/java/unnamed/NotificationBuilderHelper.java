/*
 * Static pass-throughs to Notification.Builder and Notification.Action.Builder setters. Each one
 * returns whatever the platform setter returns, which is the same builder, so calls can chain. The
 * class holds no state, and these platform setters exist only from API level 24 onward.
 */
package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class NotificationBuilderHelper {

  public static Notification.Action.Builder setAllowGeneratedReplies(Notification.Action.Builder builder, boolean allow) {
      return builder.setAllowGeneratedReplies(allow);
  }

  public static Notification.Builder setCustomBigContentView(Notification.Builder builder, RemoteViews views) {
      return builder.setCustomBigContentView(views);
  }
    
  public static Notification.Builder setCustomContentView(Notification.Builder builder, RemoteViews views) {
      return builder.setCustomContentView(views);
  }
    
  public static Notification.Builder setCustomHeadsUpContentView(Notification.Builder builder, RemoteViews views) {
      return builder.setCustomHeadsUpContentView(views);
  }
    
  public static Notification.Builder setRemoteInputHistory(Notification.Builder builder, CharSequence[] history) {
      return builder.setRemoteInputHistory(history);
  }
}
