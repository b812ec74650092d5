package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * startForeground with the service type, for API 29 and later.
 */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    /** The recording notification, id 1, type microphone. */
    public static void start(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    /** The model download notification, id 2, type dataSync. */
    public static void showForeground(Service service, Notification notification) {
        service.startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
