/*
 * Builds every cloud url from a base read fresh on each call, so a change of the stage site takes
 * effect on the next call. Each getter appends a fixed path to that base.
 */
package app.ixralor;

import android.content.Context;

import com.lorsato.miraapp.R;

/**
 * The cloud's endpoints, all on one base: the production host, or the stage site when it is an
 * http(s) url.
 */
public class ServerUrls {

    public static String getBaseUrl(Context context) {
        String stage = AppPreferences.getStageSite(context);
        String base = stage.startsWith("http://") || stage.startsWith("https://")
                ? stage : context.getString(R.string.cloud_base_url);
        // Makes the base end with a slash before paths are appended, so a base ending in "/v1"
        // gives "/v1/api/token" from getTokenUrl.
        return base.endsWith("/") ? base : base + "/";
    }

    public static String getTokenUrl(Context context) {
        return getBaseUrl(context) + "api/token";
    }

    public static String getUserInfoUrl(Context context) {
        return getBaseUrl(context) + "api/user/info";
    }

    public static String getSettingsUrl(Context context) {
        return getBaseUrl(context) + "pages/settings";
    }

    public static String getAuthInfoUrl(Context context) {
        return getBaseUrl(context) + "api/auth/info";
    }

    public static String getPairingInfoUrl(Context context) {
        return getBaseUrl(context) + "api/pairing/info";
    }

    public static String getDlnaAppsUrl(Context context) {
        return getBaseUrl(context) + "api/apps/dlna";
    }

    public static String getAppsUrl(Context context) {
        return getBaseUrl(context) + "api/apps";
    }
}
