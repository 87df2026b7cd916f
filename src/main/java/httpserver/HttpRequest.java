/*
 * Wraps a local server request and gives handlers its method and path; ServerRequest adds its
 * query and body.
 */
package httpserver;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;

/**
 * A request to the local server.
 */
public class HttpRequest {
    protected final AsyncHttpServerRequest request;

    public HttpRequest(AsyncHttpServerRequest request) {
        this.request = request;
    }

    public String getMethod() {
        return request.getMethod();
    }

    public String getPath() {
        return request.getPath();
    }
}
