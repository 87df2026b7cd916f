/*
 * Asks the receiver for permission to display at a given size and turns its reply into a listener
 * call. Replies with any other op are ignored, and every reply is dropped when no listener was
 * given.
 */
package com.teltetix.androidkit.mitenor.wire;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;

import org.json.JSONObject;

/**
 * Sends {"op":"auth.request","width":w,"height":h}; the receiver answers
 * {"op":"auth.granted","width":w,"height":h} or {"op":"auth.denied","reason":"BUSY"}.
 */
public class WireAuthorizationApi extends WireApi implements AuthorizationApi {
    private final AuthorizationListener listener;

    public WireAuthorizationApi(AuthorizationApiBuilder builder) {
        super(builder, "authorization");
        this.listener = builder.getAuthorizationListener();
    }

    @Override
    public void requestToDisplay(int width, int height) {
        // Goes through WireApi.send, so it is dropped silently unless connect() has run; the
        // answer arrives later on the main thread.
        send("auth.request", "width", width, "height", height);
    }

    @Override
    protected void onMessage(String op, JSONObject message, byte[] payload) {
        if (listener == null) {
            return;
        }
        if (op.equals("auth.granted")) {
            listener.authorizationIsGranted(this, message.optInt("width"), message.optInt("height"));
        } else if (op.equals("auth.denied")) {
            // Any denial whose reason is not exactly "BUSY", including one with no reason at all,
            // is reported as REJECTED.
            AuthorizationListener.DeniedReason reason = AuthorizationListener.DeniedReason.REJECTED;
            if ("BUSY".equals(message.optString("reason"))) {
                reason = AuthorizationListener.DeniedReason.BUSY;
            }
            listener.authorizationIsDenied(this, reason);
        }
    }
}
