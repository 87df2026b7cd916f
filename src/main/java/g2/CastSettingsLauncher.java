package g2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class CastSettingsLauncher {
    public static void openCastSettings(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.settings.CAST_SETTINGS");
        Exception e;
        if (intent.resolveActivity(packageManager) != null) {
            String str = Build.MANUFACTURER;
            if (str.toLowerCase().contains("htc")) {
                intent.setClassName("com.htc.wifidisplay", "com.htc.wifidisplay.activities.MediaOutputActivity");
                intent.setAction(null);
            } else if (str.toLowerCase().contains("sony")) {
                Intent intent2 = new Intent();
                intent2.setClassName("com.sonymobile.tvout.wifidisplay", "com.sonymobile.tvout.wifidisplay.WfdStarterActivity");
                if (intent2.resolveActivity(packageManager) != null) {
                    intent = intent2;
                }
            }
            try {
                if (intent.resolveActivity(packageManager) != null) {
                    context.startActivity(intent);
                }
            } catch (Exception e2) {
                e = e2;
            }
        } else if (Build.MODEL.toLowerCase().contains("nexus")) {
            Intent intent3 = new Intent();
            intent3.setClassName("com.android.settings", "com.android.settings.Settings$WifiDisplaySettingsActivity");
            if (intent3.resolveActivity(packageManager) != null) {
                context.startActivity(intent3);
            }
        } else {
            String str2 = Build.MANUFACTURER;
            if (str2.toLowerCase().contains("htc")) {
                Intent intent4 = new Intent();
                intent4.setClassName("com.htc.wifidisplay", "com.htc.wifidisplay.activities.MediaOutputActivity");
                if (intent4.resolveActivity(packageManager) != null) {
                    context.startActivity(intent4);
                }
            } else if (str2.toLowerCase().contains("lg")) {
                Intent intent5 = new Intent("android.settings.WIFI_SCREEN_SHARE");
                if (intent5.resolveActivity(packageManager) != null) {
                    context.startActivity(intent5);
                }
            } else if (str2.toLowerCase().contains("sony")) {
                Intent intent6 = new Intent();
                intent6.setClassName("com.sonymobile.tvout.wifidisplay", "com.sonymobile.tvout.wifidisplay.WfdStarterActivity");
                if (intent6.resolveActivity(packageManager) != null) {
                    context.startActivity(intent6);
                }
            } else if (str2.toLowerCase().contains("samsung")) {
                Intent intent7 = new Intent("com.sec.android.allshare.intent.action.CAST_START");
                if (intent7.resolveActivity(packageManager) != null) {
                    context.startActivity(intent7);
                }
            } else {
                Intent intent8 = new Intent("android.settings.CAST_SETTINGS");
                try {
                    context.startActivity(intent8);
                } catch (ActivityNotFoundException e3) {
                    e = e3;
                }
            }
        }
    }
}
