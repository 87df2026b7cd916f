package app.ixralor;

import android.content.Context;

/**
 * The web pages' home page and the script injected into them.
 */
public class IxraLor {

    public static String getHomeUrl(Context context) {
        return ServerUrls.getBaseUrl(context) + "web/home.html";
    }

    public static String getAiurDownloadUrl(Context context) {
        return ServerUrls.getBaseUrl(context) + "web/aiur.js";
    }
}
