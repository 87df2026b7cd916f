/*
 * Passed as the ConnectionManager when MediaAuthListener connects a new media player; it keeps
 * that listener, and onConnectionFailed has no body.
 */
package app.controller;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ConnectionManager;

class MediaConnectionFailureHandler implements ConnectionManager{
    final MediaAuthListener mediaAuthListener;

    MediaConnectionFailureHandler(MediaAuthListener mediaAuthListener) {
        this.mediaAuthListener = mediaAuthListener;
    }

    @Override
    public void onConnectionFailed(Api source, Exception e) {

    }
}
