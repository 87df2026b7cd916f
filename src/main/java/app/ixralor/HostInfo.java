package app.ixralor;

import android.content.Context;

/**
 * The ad unit config url (the caller appends "&name=value" parameters) and the app id sent with it.
 */
public class HostInfo {

    public static String getAdsBaseUrl(Context context) {
        return ServerUrls.getBaseUrl(context) + "api/ads/unit?";
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
