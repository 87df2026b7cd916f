package com.teltetix.androidkit.mitenor;

/**
 * Base of the builders: the SDK, the device the Api talks to and who hears of failures. build()
 * asks the device for its own implementation; null means the device does not offer the Api.
 */
public abstract class ApiBuilder {
    private final MiteNorSdk sdk;
    private final DeviceInfo device;
    private ConnectionManager connectionManager;

    protected ApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        this.sdk = sdk;
        this.device = device;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public ApiBuilder setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        return this;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public abstract Api build();
}
