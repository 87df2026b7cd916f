package net.jalvovia;

/**
 * A GET of the url.
 */
public class UrlRequest extends HttpGetRequest {
    public UrlRequest(String url) {
        super(url);
    }
}
