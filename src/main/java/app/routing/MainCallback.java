package app.routing;

/**
 * The host of the web pages: handles the app links a page opens; true when handled.
 */
public interface MainCallback {
    boolean handleUrl(String url);
}
