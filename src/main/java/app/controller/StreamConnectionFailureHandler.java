/*
 * Passed as the ConnectionManager when StreamAuthListener connects a new media player; it keeps
 * that listener, and onConnectionFailed has no body.
 */
package app.controller;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ConnectionManager;

class StreamConnectionFailureHandler implements ConnectionManager{
    final StreamAuthListener streamAuthListener;

    StreamConnectionFailureHandler(StreamAuthListener streamAuthListener) {
        this.streamAuthListener = streamAuthListener;
    }

    @Override
    public void onConnectionFailed(Api source, Exception e) {

    }
}
