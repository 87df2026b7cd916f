package app.playlist;

import android.content.Context;

import playlist.PlaylistResponse;

/**
 * 
 * Playlist controller factory
 *
 * Controller factory creates playlist controller for given playlist data.
 *
 */
public abstract class PlaylistControllerFactory {

    /*
     * Static methods
     */
	public static final PlaylistController create(Context context, PlaylistResponse data, PlaylistController.PlaylistListener listener) {
		return new DefaultPlaylistController(context, data, listener);
	}
	
}
