package g2;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class MirrorPreferences {
    public static Boolean isMirroring(Context context) {
        return Boolean.valueOf(context.getSharedPreferences("mitenor last mirror preference", 0).getBoolean("mirror status", false));
    }

    public static void setTriggerMirrorStatus(Context context, boolean z) {
        if (context != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences("mitenor last mirror preference", 0).edit();
            edit.putBoolean("user.trigger.mirror.status", z);
            edit.commit();
        }
    }

    public static void setMirrorStatus(Context context, boolean z) {
        if (context != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences("mitenor last mirror preference", 0).edit();
            edit.putBoolean("mirror status", z);
            edit.commit();
        }
    }
}
