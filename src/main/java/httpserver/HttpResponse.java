package httpserver;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import net.jalvovia.ResponseHeaders;

/**
 * The answer to a request to the local server: status 200 until set otherwise.
 */
public class HttpResponse {
    protected final AsyncHttpServerResponse response;
    private final ResponseHeaders headers;

    public HttpResponse(AsyncHttpServerResponse response) {
        this.response = response;
        this.headers = new ResponseHeaders(response.getHeaders());
    }

    public ResponseHeaders getHeaders() {
        return headers;
    }

    public void end() {
        response.end();
    }
}
