package com.teltetix.androidkit.mitenor;

/**
 * Text messages to and from a receiver (JSON-RPC frames "JSONRPC:<version>:<json>").
 */
public interface MessageApi extends Api {
    void sendJSONRPC(String json);

    void sendJSONRPC(int channelId, String json);

    interface ConnectionManager extends com.teltetix.androidkit.mitenor.ConnectionManager {
        void onDisconnect(MessageApi api);
    }

    interface MessageListener {
        void onReceiveMessage(MessageApi api, String message);
    }
}
