package com.teltetix.androidkit.mitenor.wire;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ApiBuilder;
import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.TrackableApi;
import com.teltetix.androidkit.mitenor.imp.bonjour.BonjourDeviceInfo;

import org.json.JSONObject;

/**
 * An Api that talks to its receiver over its own WireConnection, opened by connect() to the
 * address and port the receiver announced. A failed or lost link goes to the builder's
 * ConnectionManager; a link the receiver closed goes to onRemoteClosed().
 */
public abstract class WireApi extends TrackableApi implements Api, WireConnection.Receiver {
    private final String kind;
    private WireConnection connection;

    protected WireApi(ApiBuilder builder, String kind) {
        super(builder);
        this.kind = kind;
    }

    @Override
    public void connect() {
        if (connection != null) {
            return;
        }
        DeviceInfo device = getBuilder().getDevice();
        connection = new WireConnection(device.getIpAddress(), ((BonjourDeviceInfo) device).getPort(), this);
        connection.open(WireConnection.message("hello", "api", kind));
        super.connect();
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        super.disconnect();
    }

    /** Sends {"op":op, key1:value1, ...}; dropped when not connected. */
    protected void send(String op, Object... keysAndValues) {
        sendWithPayload(null, op, keysAndValues);
    }

    protected void sendWithPayload(byte[] payload, String op, Object... keysAndValues) {
        if (connection != null) {
            connection.send(WireConnection.message(op, keysAndValues), payload);
        }
    }

    @Override
    public void onMessage(JSONObject message, byte[] payload) {
        onMessage(message.optString("op"), message, payload);
    }

    protected abstract void onMessage(String op, JSONObject message, byte[] payload);

    @Override
    public void onClosed(Exception error) {
        connection = null;
        super.disconnect();
        ConnectionManager connectionManager = getBuilder().getConnectionManager();
        if (error == null) {
            onRemoteClosed();
        } else if (connectionManager != null) {
            connectionManager.onConnectionFailed(this, error);
        }
    }

    protected void onRemoteClosed() {
    }
}
