package player.control;

import com.teltetix.media.item.MediaItem;

import playlist.PlaylistResponse;

public interface PlayerEventListener {
    void onStart();
    void onStatus(PlaylistResponse response);
    /**
     * Called with the new item and its index when playback moves to another item.
     */
    void onItemChanged(MediaItem item, int index);
    void onStop();
}
