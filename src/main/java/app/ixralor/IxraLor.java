package app.ixralor;

import android.content.Context;
import android.net.Uri;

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

    /** Whether url has the home page's scheme, host and port: the only pages given the app's tokens. */
    public static boolean isHomeOrigin(Context context, String url) {
        Uri home = Uri.parse(getHomeUrl(context));
        Uri page = Uri.parse(String.valueOf(url));
        return home.getScheme().equals(page.getScheme()) && home.getHost().equalsIgnoreCase(page.getHost())
                && home.getPort() == page.getPort();
    }
}
