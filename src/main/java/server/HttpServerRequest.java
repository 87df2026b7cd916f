/*
 * The ServerRequest that the router hands to each route callback; getQueryParams is another name
 * for getQuery.
 */
package server;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;

import httpserver.ServerRequest;

import net.jalvovia.QueryParams;

public class HttpServerRequest extends ServerRequest {
    public HttpServerRequest(AsyncHttpServerRequest request) {
        super(request);
    }

    public QueryParams getQueryParams() {
        return getQuery();
    }
}
