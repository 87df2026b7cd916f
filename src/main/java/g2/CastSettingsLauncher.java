/*
 * Opens the device's screen-cast or wireless-display screen. It chooses among a generic settings
 * action, a stock settings activity and manufacturer-specific activities, based on substrings of
 * Build.MANUFACTURER and Build.MODEL. Candidate intents are checked with resolveActivity before
 * starting where possible, so a missing target does nothing instead of crashing. If no candidate
 * applies, the call returns without visible effect.
 */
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
        // When the generic cast settings action resolves, most devices use it, but two
        // manufacturer matches may redirect to their own activity.
        if (intent.resolveActivity(packageManager) != null) {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer.toLowerCase().contains("htc")) {
                intent.setClassName("com.htc.wifidisplay", "com.htc.wifidisplay.activities.MediaOutputActivity");
                // Clearing the action leaves a pure explicit component launch. The resolve check
                // and the catch below cover a device where that component is not installed.
                intent.setAction(null);
            } else if (manufacturer.toLowerCase().contains("sony")) {
                Intent sonyIntent = new Intent();
                sonyIntent.setClassName("com.sonymobile.tvout.wifidisplay", "com.sonymobile.tvout.wifidisplay.WfdStarterActivity");
                // The vendor activity replaces the generic intent only if it resolves; otherwise
                // the generic cast settings intent is kept.
                if (sonyIntent.resolveActivity(packageManager) != null) {
                    intent = sonyIntent;
                }
            }
            try {
                if (intent.resolveActivity(packageManager) != null) {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
            }
        } else if (Build.MODEL.toLowerCase().contains("nexus")) {
            Intent displayIntent = new Intent();
            displayIntent.setClassName("com.android.settings", "com.android.settings.Settings$WifiDisplaySettingsActivity");
            if (displayIntent.resolveActivity(packageManager) != null) {
                context.startActivity(displayIntent);
            }
        } else {
            // Manufacturers are matched by lowercase substring in a fixed order, so the first
            // matching branch wins if a name contains several of them.
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer.toLowerCase().contains("htc")) {
                Intent htcIntent = new Intent();
                htcIntent.setClassName("com.htc.wifidisplay", "com.htc.wifidisplay.activities.MediaOutputActivity");
                if (htcIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(htcIntent);
                }
            } else if (manufacturer.toLowerCase().contains("lg")) {
                Intent lgIntent = new Intent("android.settings.WIFI_SCREEN_SHARE");
                if (lgIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(lgIntent);
                }
            } else if (manufacturer.toLowerCase().contains("sony")) {
                Intent sonyIntent = new Intent();
                sonyIntent.setClassName("com.sonymobile.tvout.wifidisplay", "com.sonymobile.tvout.wifidisplay.WfdStarterActivity");
                if (sonyIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(sonyIntent);
                }
            } else if (manufacturer.toLowerCase().contains("samsung")) {
                Intent samsungIntent = new Intent("com.sec.android.allshare.intent.action.CAST_START");
                if (samsungIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(samsungIntent);
                }
            } else {
                // The final fallback starts the generic action without a resolve check, relying on
                // the catch so that an unsupported device simply does nothing.
                Intent castIntent = new Intent("android.settings.CAST_SETTINGS");
                try {
                    context.startActivity(castIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }
}
