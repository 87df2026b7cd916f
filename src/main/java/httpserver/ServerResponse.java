/*
 * Lets handlers set the status and content type and send text; sending is posted to the server's
 * own thread, as HttpResponse.end is.
 */
package httpserver;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

public class ServerResponse extends HttpResponse {
    public ServerResponse(AsyncHttpServerResponse response) {
        super(response);
    }

    /**
     * Returns itself so calls can chain, as in code(404).send(text).
     */
    public ServerResponse code(int code) {
        response.code(code);
        return this;
    }

    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    /** Sends the whole text and ends the response. */
    public void send(String text) {
        response.getServer().post(() -> response.send(text));
    }

    public void send(String contentType, String text) {
        response.getServer().post(() -> response.send(contentType, text));
    }
}
