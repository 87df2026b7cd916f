package net.jalvovia;

import com.koushikdutta.async.http.AsyncHttpResponse;

/**
 * The response a HttpClient callback is handed with its result.
 */
public class HttpResponse {
    private final AsyncHttpResponse response;

    public HttpResponse(AsyncHttpResponse response) {
        this.response = response;
    }
}
