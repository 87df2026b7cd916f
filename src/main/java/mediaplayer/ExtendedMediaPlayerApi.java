package mediaplayer;

import android.content.Context;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;

import playlist.PlaylistResponse;

/**
 * A media player that plays a whole playlist on the receiver: playPlaylist hands it the
 * playlist, jumpToItem jumps to an item, playNextItem moves to the next item and
 * closePlaylist ends the playlist.
 */
public interface ExtendedMediaPlayerApi extends MediaPlayerApi {
    void playNextItem();

    boolean playPlaylist(Context context, PlaylistResponse playlist);

    boolean jumpToItem(int index);

    void closePlaylist();
}
