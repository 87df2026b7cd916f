/*
 * A GET request for HttpClient, sent to the given url.
 */
package net.jalvovia;

public class HttpGetRequest extends HttpRequest {
    public HttpGetRequest(String url) {
        super(url, "GET");
    }
}
