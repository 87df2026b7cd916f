package app.notification;

import android.app.NotificationChannel;

/**
 * Creates the notification channels of the app's foreground services (API 26 and up).
 */
public abstract class ChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
