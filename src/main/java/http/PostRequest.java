/*
 * A POST request for HttpClient, sent to the given url.
 */
package http;

import net.jalvovia.HttpRequest;

public class PostRequest extends HttpRequest {
    public PostRequest(String url) {
        super(url, "POST");
    }
}
