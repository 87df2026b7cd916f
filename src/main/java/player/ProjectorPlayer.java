package player;

/**
 * The player of one projector, addressed by host and port; the plain kind speaks version "1".
 */
public class ProjectorPlayer {
    private final String host;
    private final int port;

    public ProjectorPlayer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getVersion() {
        return "1";
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Holds no connection of its own, so there is nothing to free.
     */
    public void close() {
    }
}
