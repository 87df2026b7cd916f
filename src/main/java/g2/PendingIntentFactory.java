package g2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class PendingIntentFactory {
    public static PendingIntent getActivityPendingIntent(Context context, int i, Intent intent, int i2) {
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getActivity(context, i, intent, i2 | 33554432);
        }
        return PendingIntent.getActivity(context, i, intent, i2);
    }

    public static PendingIntent getServicePendingIntent(Context context, int i, Intent intent, int i2) {
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getService(context, i, intent, i2 | 67108864);
        }
        return PendingIntent.getService(context, i, intent, i2);
    }
}
