package com.teltetix.androidkit.mitenor;

import android.content.Context;

import java.io.InputStream;

/**
 * Plays a media URL on a receiver. State reports come to the MediaPlayerStateListener given to
 * the builder, on the main thread.
 */
public interface MediaPlayerApi extends Api {
    boolean play(Context context, String url, String mimeType, long startTime, String title) throws Exception;

    boolean pause();

    boolean resume();

    void seek(int position);

    void stop();

    void increaseVolume();

    void decreaseVolume();

    void uploadSubtitle(InputStream in, String name) throws Exception;

    State getState();

    enum State {
        UNKNOWN, STOPPED, PLAYING, PAUSED
    }

    /** Why playback stopped: this phone asked, the receiver stopped it (or reached the end), or an error. */
    enum Cause {
        LOCAL, REMOTE, ERROR
    }

    interface MediaPlayerStateListener {
        void mediaPlayerDidStart(MediaPlayerApi api);

        void mediaPlayerDidStop(MediaPlayerApi api, Cause cause);

        void mediaPlayerDidFailed(MediaPlayerApi api, int code, String reason);

        void mediaPlayerTimeDidChange(MediaPlayerApi api, long time);

        void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration);
    }
}
