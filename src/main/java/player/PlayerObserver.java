/*
 * Receives start, failure, progress, seek and buffering-percent events, each tagged with the
 * listener that raised it.
 */
package player;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;

public interface PlayerObserver {
    void onStarted(Player.PlayerListener player);
    void onFailed(Player.PlayerListener player, MediaPlayerApi.Cause cause);
    void onProgressChanged(Player.PlayerListener player, int progress);
    void onSeekChanged(Player.PlayerListener player, int progress);
    void onBufferingUpdate(Player.PlayerListener player, int percent);
}
