package httpserver;

import callback.ErrorCallback;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import server.HttpServerRequest;
import server.HttpServerResponse;

import socket.HttpSocketServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes requests by method and path to their callbacks. The callbacks may block (they fetch
 * upstream), so they run on worker threads, never on the server's own thread.
 */
public class HttpRouter {
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final AsyncHttpServer server = new AsyncHttpServer() {
        @Override
        protected boolean onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
            return HttpRouter.this.onRequest(new HttpRequest(request), new HttpResponse(response));
        }
    };

    /** Sees every request first; true means it was answered here and is not routed. */
    protected boolean onRequest(HttpRequest request, HttpResponse response) {
        return false;
    }

    public void addHandler(String method, String path, RequestCallback callback) {
        server.addAction(method, path, (request, response) -> workers.execute(
                () -> callback.handle(new HttpServerRequest(request), new HttpServerResponse(response))));
    }

    public void get(String path, RequestCallback callback) {
        addHandler("GET", path, callback);
    }

    public void post(String path, RequestCallback callback) {
        addHandler("POST", path, callback);
    }

    public void setErrorCallback(ErrorCallback callback) {
        server.setErrorCallback(callback::onError);
    }

    /** Starts listening on the port (0 takes a free one). */
    public HttpSocketServer createServer(int port) {
        return new HttpSocketServer(server.listen(port));
    }
}
