/*
 * Controls a media stream through seeking, stepwise volume changes, stopping and state queries,
 * and declares the listener callbacks for volume, seek, progress and errors. PlaybackSource is a
 * listener that also supplies the stream URL and user agent and receives its player through
 * attachPlayer.
 */
package player;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;

public interface Player {
    void addListener(PlayerListener listener);
    MediaPlayerApi.State getPlayerState();
    int seekTo(int timeMs);
    int getDuration();
    int increaseVolume();
    int decreaseVolume();
    void stop();
    int getVolume();


    interface PlayerListener {
        public void onVolumeChanged(int volume);
        public void onSeekComplete(int time);
        public void onProgress(int time);
        public void onError(MediaPlayerApi.Cause cause);
        public void setObserver(PlayerObserver observer);
    }

    interface PlaybackSource extends PlayerListener{
        String getUrl();
        String getUserAgent();
        void attachPlayer(Player player);
    }


}
