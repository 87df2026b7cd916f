/*
 * Persists mirroring flags in one private SharedPreferences file. isMirroring reads the "mirror
 * status" key written by setMirrorStatus and returns false when it has never been set. The
 * user-trigger flag lives under its own key. Both writers ignore a null context and use commit,
 * which writes synchronously before returning.
 */
package g2;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class MirrorPreferences {
    public static Boolean isMirroring(Context context) {
        return Boolean.valueOf(context.getSharedPreferences("mitenor last mirror preference", Context.MODE_PRIVATE).getBoolean("mirror status", false));
    }

    public static void setTriggerMirrorStatus(Context context, boolean triggered) {
        if (context != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences("mitenor last mirror preference", Context.MODE_PRIVATE).edit();
            edit.putBoolean("user.trigger.mirror.status", triggered);
            edit.commit();
        }
    }

    public static void setMirrorStatus(Context context, boolean mirroring) {
        if (context != null) {
            SharedPreferences.Editor edit = context.getSharedPreferences("mitenor last mirror preference", Context.MODE_PRIVATE).edit();
            edit.putBoolean("mirror status", mirroring);
            edit.commit();
        }
    }
}
