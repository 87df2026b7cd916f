package app.routing.action;

import android.net.Uri;

import app.routing.UrlRouter;

/**
 * App links: any other miraapp:// URL, handled by the host (miraapp://<page> shows that page).
 */
public class UrlChecks {
    public static boolean isAppLink(String url) {
        return UrlRouter.SCHEME.equals(Uri.parse(url).getScheme()) && !UrlRouter.canHandle(url);
    }
}
