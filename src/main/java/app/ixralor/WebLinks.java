/*
 * Builds the help page urls from ServerUrls' base, so they follow the stage site whenever one is
 * set. Each getter appends a fixed html path under pages/.
 */
package app.ixralor;

import android.content.Context;

/**
 * The help pages that the settings page opens.
 */
public class WebLinks {

    public static String getTutorialUrl(Context context) {
        return ServerUrls.getBaseUrl(context) + "pages/tutorial.html";
    }

    public static String getChromecastMirrorUrl(Context context) {
        return ServerUrls.getBaseUrl(context) + "pages/chromecast-mirror.html";
    }

    public static String getFaqUrl(Context context) {
        return ServerUrls.getBaseUrl(context) + "pages/faq.html";
    }

    public static String getAnalyticsUrl(Context context) {
        return ServerUrls.getBaseUrl(context) + "pages/analytics.html";
    }
}
