/*
 * Carries JSON-RPC text to and from the receiver inside "message" frames. When the receiver closes
 * the link, it tells the message-specific ConnectionManager.
 */
package com.teltetix.androidkit.mitenor.wire;

import com.teltetix.androidkit.mitenor.MessageApi;
import com.teltetix.androidkit.mitenor.MessageApiBuilder;

import org.json.JSONObject;

/**
 * Text messages both ways: {"op":"message","channel":n,"text":"..."} ("channel" only when
 * given). The receiver closing the link is reported as onDisconnect.
 */
public class WireMessageApi extends WireApi implements MessageApi {
    private final MessageListener listener;

    public WireMessageApi(MessageApiBuilder builder) {
        super(builder, "message");
        this.listener = builder.getMessageListener();
    }

    @Override
    public void sendJSONRPC(String json) {
        send("message", "text", json);
    }

    @Override
    public void sendJSONRPC(int channelId, String json) {
        // Only this overload adds "channel", so frames from the other overload have no channel
        // field at all.
        send("message", "channel", channelId, "text", json);
    }

    @Override
    protected void onMessage(String op, JSONObject message, byte[] payload) {
        if (op.equals("message") && listener != null) {
            // The incoming channel field is not read, and a frame without text yields an empty
            // string.
            listener.onReceiveMessage(this, message.optString("text"));
        }
    }

    @Override
    protected void onRemoteClosed() {
        com.teltetix.androidkit.mitenor.ConnectionManager connectionManager = getBuilder().getConnectionManager();
        // Only a manager that implements MessageApi.ConnectionManager hears about a remote close;
        // errors still go to onConnectionFailed in WireApi.
        if (connectionManager instanceof MessageApi.ConnectionManager) {
            ((MessageApi.ConnectionManager) connectionManager).onDisconnect(this);
        }
    }
}
