/*
 * A handler that takes one request and answers through its response.
 */
package server;

public interface HttpHandler {
    void handle(HttpServerRequest request, HttpServerResponse response);
}
