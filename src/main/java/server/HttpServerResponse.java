/*
 * The response the router hands to each route callback; setStatus and write are other names for
 * code and send.
 */
package server;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import httpserver.ServerResponse;

public class HttpServerResponse extends ServerResponse {
    public HttpServerResponse(AsyncHttpServerResponse response) {
        super(response);
    }

    public void setStatus(int code) {
        code(code);
    }

    /** Sends the whole text and ends the response. */
    public void write(String text) {
        send(text);
    }
}
