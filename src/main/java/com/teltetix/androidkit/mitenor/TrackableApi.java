package com.teltetix.androidkit.mitenor;

/**
 * Base of the Api implementations: keeps the builder that made it and whether it is connected.
 */
public abstract class TrackableApi {
    private final ApiBuilder builder;
    private volatile boolean connected;

    protected TrackableApi(ApiBuilder builder) {
        this.builder = builder;
    }

    protected ApiBuilder getBuilder() {
        return builder;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }
}
