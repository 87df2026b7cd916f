package app.ixralor;

import android.content.Context;

/**
 * The ads config url; the caller appends the token to it.
 */
public class HostUrls {

    public static String getBaseUrl(Context context) {
        return ServerUrls.getBaseUrl(context) + "api/ads/config?user_identifier_token=";
    }
}
