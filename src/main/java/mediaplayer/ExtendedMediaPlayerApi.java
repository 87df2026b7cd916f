package mediaplayer;

import android.content.Context;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;

import playlist.PlaylistResponse;

/**
 * A media player that plays a whole playlist on the receiver: applyExtendedSubtitle hands it the
 * playlist, setExtendedInt jumps to an item, startExtension moves to the next item and
 * closeExtendedSession ends the playlist.
 */
public interface ExtendedMediaPlayerApi extends MediaPlayerApi {
    void startExtension();

    boolean applyExtendedSubtitle(Context context, PlaylistResponse playlist);

    boolean setExtendedInt(int index);

    void closeExtendedSession();
}
