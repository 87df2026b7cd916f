package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identifiers of this install: each key holds a random UUID made on first use and kept.
 */
public final class DeviceIdentifier {
    private static final String PREFS = "device_identifier";

    private DeviceIdentifier() {
    }

    public static synchronized String getString(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }

    public static String getUniqueIdentifier(Context context) {
        return getString(context, "unique_identifier");
    }
}
