/*
 * Reads and writes app settings as static helpers over two Android SharedPreferences stores. A
 * private named file holds the token, the first-launch and firmware-check times, the stage site,
 * the web parameter and the test-mode flag. The default preferences hold the privacy-prompt and
 * Firebase flags. Each getter falls back to a fixed default when its key is absent, and each
 * setter writes through commit().
 */
package app.ixralor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * the application shared preference cache
 */
public abstract class AppPreferences {

    /**
     * Clears the flag that shouldShowPrivacy reads, so from then on it returns false. Both methods
     * use the default preferences, not the named file.
     */
    public static void markPrivacyShown(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = sp.edit();
        edt.putBoolean("need_show_privacy", false);
        // commit() writes synchronously on the calling thread, so the value is on disk when this
        // method returns, unlike apply().
        edt.commit();
    }

    /**
     * @return the time when the application first launch
     */
    public static final long getFirstLaunchTime(Context context) {
        // A stored value of zero or less counts as unset. The current time in milliseconds is then
        // saved and returned, so the first call fixes the value and later calls return that same
        // number.
        long v = context.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE).getLong(" ezmira_first_launch", 0);
        if (v <= 0) {
            v = new Date().getTime();
            saveFirstLaunchTime(context, v);
        }
        return v;
    }

    public static final String getToken(Context context) {
        String v = context.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE).getString(" ezmira_token", "");
        return v;
    }

    public static final long getFirmwareCheckTime(Context context) {
        long v = context.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE).getLong(" ezmira_check_firmware", 0);
        // Only an exact 0 counts as unset here, and a negative stored value is returned unchanged.
        // The first read stores the current time, so a caller that never saved a check time gets
        // the time of its first query.
        if (v == 0) {
            v = new Date().getTime();
            saveFirmwareCheckTime(context, v);
        }
        return v;
    }

    public static String getStageSite(Context context) {
        // Returns "" both when nothing is stored and when setStageSite was given "production", so
        // callers cannot tell those two cases apart.
        String v = context.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE).getString("share preference key, stage site", "");
        return v;
    }

    private static String getPreferenceString(Context context, String keyname, String preferenceFilename) {
        return getPreferenceStringWithDefault(context, keyname, preferenceFilename, "");
    }

    /**
     * Picks the store by file name: null or empty means the default preferences, and any other
     * name means a private file of that name. The given default is returned when the key is
     * absent.
     */
    private static String getPreferenceStringWithDefault(Context context, String keyname, String preferenceFilename, String defaultString){
        final SharedPreferences sp;
        if (preferenceFilename!= null && !preferenceFilename.isEmpty()){
            sp = context.getSharedPreferences(preferenceFilename, Context.MODE_PRIVATE);
        } else {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sp.getString(keyname,defaultString);
    }

    /**
     * Returns "" when no web parameter has been saved, through getPreferenceString's empty
     * default.
     */
    public static String getWebParam(Context context) {
        return getPreferenceString(context, " ezmira_web_param", "miraapp.preference");
    }

    public static boolean isTestMode(Context context) {
        boolean v = context.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE).getBoolean("pref_test_mode", false);
        return v;
    }

    /**
     * Defaults to true, so Firebase counts as enabled until setFirebaseEnabled stores false.
     */
    public static boolean isFirebaseEnabled(Context context) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("key_checkbox_firebase", true);
    }

    public static boolean shouldShowPrivacy(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("need_show_privacy", true);
    }

    /**
     * A null context makes this a no-op. getToken reads the value back from the same named file
     * and key.
     */
    public static void setToken(Context context, String token) {
        if (context == null) {
            return;
        }

        final SharedPreferences sp = context.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();
        edt.putString(" ezmira_token", token);
        edt.commit();
    }

    /**
     * Uses the same file choice as getPreferenceStringWithDefault, so a value saved here under a
     * file name is read back there under that same name.
     */
    private static void savePreferenceString(Context context, String value, String keyname, String preferenceFilename) {
        final SharedPreferences sp;
        if (preferenceFilename == null || preferenceFilename.isEmpty()) {
            //Use default preference
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            sp = context.getSharedPreferences(preferenceFilename, Context.MODE_PRIVATE);
        }

        final SharedPreferences.Editor edt = sp.edit();
        edt.putString(keyname, value);
        edt.commit();
    }

    private static void saveFirstLaunchTime(Context context, long time) {
        if (context == null) {
            return;
        }

        final SharedPreferences sp = context.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();
        edt.putLong(" ezmira_first_launch", time);
        edt.commit();
    }

    /**
     * Public so callers can record a new check time, which getFirmwareCheckTime then returns
     * instead of seeding the current time.
     */
    public static void saveFirmwareCheckTime(Context context, long time) {
        if (context == null) {
            return;
        }

        final SharedPreferences sp = context.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();
        edt.putLong(" ezmira_check_firmware", time);
        edt.commit();
    }

    public static void setTestMode(Context context, boolean enable) {
        if (context == null) {
            return;
        }

        final SharedPreferences sp = context.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();
        edt.putBoolean("pref_test_mode", enable);
        edt.commit();
    }

    public static void setWebParam(Context context, String param) {
        savePreferenceString(context, param, " ezmira_web_param", "miraapp.preference");
    }

    /**
     * Takes the site before the context, the reverse of the other setters. A null context makes it
     * a no-op.
     */
    public static void setStageSite(String site, Context context) {
        if (context != null) {

            // "production" is stored as an empty stage site
            if ("production".equals(site)) {
                site = "";
            }

            final SharedPreferences sp = context.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor edt = sp.edit();
            edt.putString("share preference key, stage site", site);
            edt.commit();
        }
    }

    public static void setFirebaseEnabled(Context context, boolean enabled){
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = sp.edit();
        edt.putBoolean("key_checkbox_firebase", enabled);
        edt.commit();
    }
}
