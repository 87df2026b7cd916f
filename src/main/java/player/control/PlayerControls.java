/*
 * Media-player operations: start playback from a playlist given as JSON, stop, pause and resume,
 * move by index or to the next or previous item, seek, step the volume, and attach event and state
 * listeners.
 */
package player.control;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;

import java.util.ArrayList;

/**
 * Controls for media playback.
 */
public interface PlayerControls {
    void play(String playlistJson);
    void stop();
    int getCurrentIndex();
    void jumpTo(int index);
    void increaseVolume();
    void decreaseVolume();
    void release();
    boolean pause();
    boolean resume();
    void setListener(PlayerEventListener listener);
    ArrayList getPlaylist();
    void next();
    void previous();
    void seek(final int seconds);

    void addStateListener(MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener);

    MediaPlayerApi.State getState();
}
