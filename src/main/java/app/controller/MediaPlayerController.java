/*
 * Holds at most one media-player session from the SDK and passes its state events on to a listener
 * given at connect time. connect tears down any previous session, builds a new one with this
 * object as the SDK's state listener and the given connection manager, connects it, and then
 * stores the caller's listener. Playback commands are forwarded only when a session exists.
 * Playlist operations run only when the session is the extended player type; otherwise they report
 * false or do nothing. getState reports UNKNOWN while no session is held.
 */
package app.controller;

import mediaplayer.ExtendedMediaPlayerApi;

import android.content.Context;

import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;

import java.io.InputStream;

import playlist.PlaylistResponse;

public class MediaPlayerController implements MediaPlayerApi.MediaPlayerStateListener {
    private MediaPlayerApi mediaPlayerApi;
    private MediaPlayerApi.MediaPlayerStateListener listener;


    /**
     * The old session is disconnected before a new one is built, so only one is ever held. The
     * listener is stored after connect(), so any event fired during connect goes to the previously
     * stored listener.
     */
    public void connect(DeviceInfo deviceInfo, MediaPlayerApi.MediaPlayerStateListener listener, ConnectionManager connectionManager) {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.disconnect();
            mediaPlayerApi = null;
        }
        mediaPlayerApi = (MediaPlayerApi) new MediaPlayerApiBuilder(MiteNorSdk.getSharedSdk(), deviceInfo)
                .setMediaPlayerStateListener(this)
                .setConnectionManager(connectionManager)
                .build();
        mediaPlayerApi.connect();
        this.listener = listener;
    }

    /**
     * After this, commands become no-ops or return false, and getState returns UNKNOWN.
     */
    public void disconnect() {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.disconnect();
            mediaPlayerApi = null;
        }
    }

    /**
     * Unlike the other commands, this has no null check. Any exception, including the one raised
     * when no session exists, is printed and reported as false.
     */
    public boolean play(Context context, String videoUrl, String mimeType, long startTime, String title) {
        try {
            return mediaPlayerApi.play(context, videoUrl, mimeType, startTime, title);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false without a session; otherwise it returns whatever the SDK reports.
     */
    public boolean pause() {
        if (mediaPlayerApi != null) return mediaPlayerApi.pause();
        return false;
    }

    public boolean resume() {
        if (mediaPlayerApi != null) return mediaPlayerApi.resume();
        return false;
    }

    public void seek(int seekTo) {
        if (mediaPlayerApi != null) mediaPlayerApi.seek(seekTo);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayer, int errorCode, String errorMessage) {
        listener.mediaPlayerDidFailed(mediaPlayer, errorCode, errorMessage);
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi mediaPlayer) {
        listener.mediaPlayerDidStart(mediaPlayer);
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayer, MediaPlayerApi.Cause why) {
        listener.mediaPlayerDidStop(mediaPlayer, why);
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayer, long duration) {
        listener.mediaPlayerDurationIsReady(mediaPlayer, duration);
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayer, long time) {
        listener.mediaPlayerTimeDidChange(mediaPlayer, time);
    }

    public void stop() {
        if (mediaPlayerApi != null) mediaPlayerApi.stop();
    }

    /**
     * The exception is printed and then rethrown so the caller sees the upload failure. Without a
     * session the method returns silently.
     */
    public void uploadSubtitle(InputStream inputStream, String mimeType) throws Exception {
        if (mediaPlayerApi != null) {
            try {
                mediaPlayerApi.uploadSubtitle(inputStream, mimeType);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public void playNextItem() {
        // instanceof is false for null, so no separate null check is needed.
        if (mediaPlayerApi instanceof ExtendedMediaPlayerApi) {
            ((ExtendedMediaPlayerApi) mediaPlayerApi).playNextItem();
        }
    }

    public void volumeUp() {
        if (mediaPlayerApi != null) mediaPlayerApi.increaseVolume();
    }

    public void volumeDown() {
        if (mediaPlayerApi != null) mediaPlayerApi.decreaseVolume();
    }

    /**
     * Returns false when there is no session, when the player is not the extended type, or when
     * the call throws.
     */
    public boolean playPlaylist(Context context, PlaylistResponse response) {
        try {
            if (mediaPlayerApi instanceof ExtendedMediaPlayerApi) {
                return ((ExtendedMediaPlayerApi) mediaPlayerApi).playPlaylist(context, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The index is passed through unchecked; bounds handling is left to the player, and any
     * exception becomes false.
     */
    public boolean jumpToItem(int index) {
        try {
            if (mediaPlayerApi instanceof ExtendedMediaPlayerApi) {
                return ((ExtendedMediaPlayerApi) mediaPlayerApi).jumpToItem(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void closePlaylist() {
        if (mediaPlayerApi instanceof ExtendedMediaPlayerApi) {
            ((ExtendedMediaPlayerApi) mediaPlayerApi).closePlaylist();
        }
    }
    
    /**
     * UNKNOWN stands in for the state whenever no session is held, for example after disconnect.
     */
    public MediaPlayerApi.State getState() {
        return mediaPlayerApi != null ? mediaPlayerApi.getState() : MediaPlayerApi.State.UNKNOWN;
    }
}
