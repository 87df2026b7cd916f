package callback;

/**
 * Told of a failure of the server socket or of a connection.
 */
public interface ErrorCallback {
    void onError(Exception e);
}
