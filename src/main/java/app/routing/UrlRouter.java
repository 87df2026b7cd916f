package app.routing;

import android.net.Uri;

import app.routing.action.ServiceAction;
import app.routing.action.UrlAction;

/**
 * Service URLs: a page asks the app for its scripts by loading
 * miraapp://service?type=sso,ezchannel&callback=functionName (types sso, ezchannel or all).
 */
public class UrlRouter {
    public static final String SCHEME = "miraapp";
    public static final String SERVICE_HOST = "service";

    public static boolean canHandle(String url) {
        Uri uri = Uri.parse(url);
        return SCHEME.equals(uri.getScheme()) && SERVICE_HOST.equals(uri.getHost());
    }

    public static UrlAction parse(String url) {
        Uri uri = Uri.parse(url);
        String types = uri.getQueryParameter("type");
        return new ServiceAction(types == null ? new String[0] : types.split(","),
                uri.getQueryParameter("callback"));
    }
}
