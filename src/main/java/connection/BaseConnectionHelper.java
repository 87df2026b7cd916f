package connection;

import com.teltetix.androidkit.mitenor.ApiBuilder;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Shares one connection per device address among the Apis that use the same kind of helper: the
 * first acquire creates it, the last release disconnects it.
 */
public abstract class BaseConnectionHelper<T> {
    private static final HashMap<List<Object>, Shared> connections = new HashMap<>();

    private static class Shared {
        Object connection;
        int users;
    }

    public T acquire(ApiBuilder builder) {
        List<Object> key = keyOf(builder);
        synchronized (connections) {
            Shared shared = connections.get(key);
            if (shared == null) {
                shared = new Shared();
                shared.connection = createConnection(builder);
                connections.put(key, shared);
            }
            shared.users++;
            return (T) shared.connection;
        }
    }

    /**
     * A connection that is not the one shared for the builder's address is ignored.
     */
    public void release(T connection, ApiBuilder builder) {
        List<Object> key = keyOf(builder);
        synchronized (connections) {
            Shared shared = connections.get(key);
            if (shared == null || shared.connection != connection)
                return;
            if (--shared.users == 0) {
                connections.remove(key);
                onDisconnect(connection, builder);
            }
        }
    }

    private List<Object> keyOf(ApiBuilder builder) {
        return Arrays.asList(getClass(), getConnectionAddress(builder));
    }

    protected abstract void onDisconnect(T connection, ApiBuilder builder);

    protected abstract T createConnection(ApiBuilder builder);

    protected abstract InetAddress getConnectionAddress(ApiBuilder builder);
}
