package httpserver;

/**
 * Handles the requests of one route. The router calls handle, which passes the request on to
 * onRequest.
 */
public interface RequestCallback {
    default void handle(HttpRequest request, HttpResponse response) {
        onRequest((ServerRequest) request, (ServerResponse) response);
    }

    default void onRequest(ServerRequest request, ServerResponse response) {
    }
}
