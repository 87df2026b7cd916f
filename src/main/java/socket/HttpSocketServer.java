package socket;

import com.koushikdutta.async.AsyncServerSocket;

/**
 * The listening socket of a started router.
 */
public class HttpSocketServer {
    private final AsyncServerSocket socket;

    public HttpSocketServer(AsyncServerSocket socket) {
        this.socket = socket;
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    /** Closes the listening socket. */
    public void stop() {
        socket.stop();
    }
}
