/*
 * Static holder for a fixed version code of 2 and a string that setValue replaces.
 */
package app.ixralor;

public abstract class SettingsHolder {
    private static int versionCode = 2;
    public static int getVersion() {
        return versionCode;
    }

    private static String value = "";

    public static void setValue(final String v) {
        value = v;
    }
}
