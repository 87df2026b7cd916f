package httpserver;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import net.jalvovia.ResponseHeaders;

/**
 * The answer to a request to the local server: status 200 until set otherwise. Handlers run on
 * worker threads, but the server is not thread-safe, so the answer is written on its own thread.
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
        response.getServer().post(response::end);
    }
}
