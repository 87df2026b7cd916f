/*
 * Holds the playlist data, the current position and the listener shared with subclasses, and
 * answers bounds questions about the position; moving between items is left to subclasses.
 */
package app.playlist;

import android.content.Context;

import java.util.List;

import media.PlaylistItem;
import playlist.PlaylistResponse;

/**
 * 
 * Playlist controller
 *
 * Keeps the playlist data and the current position in it. Subclasses decide
 * how an item is loaded when moving between pages and report the result
 * through the listener.
 * 
 */
public abstract class PlaylistController {

	protected Context context;
	protected PlaylistResponse data;
	/**
	 * Zero-based position in the playlist; DefaultPlaylistController changes it only to values
	 * inside the list's bounds.
	 */
	protected int index = 0;
	protected PlaylistListener listener;
	
    public interface PlaylistListener {

    	void onSinglePage(String page);
    	void onPlaylistLoaded(String playlist);
    	void onError(PlaylistController controller, String errorCode, String message);
    	void onOpenPage(String src, String page, String title, String image, String image2, String type);
    	
    }

	public PlaylistController(Context context, PlaylistResponse data, PlaylistListener listener) {
		this.context = context;
		this.data = data;
		this.listener = listener;
	}
	
	public PlaylistResponse getData() {
		return this.data;
	}
	
	public int getIndex() {
		return this.index;
	}
	
	public String getStartIndexText() {
		// Only formats the start index from the data; it does not set index.
		return String.valueOf(this.data.getStart_index());
	}
	
	protected int getPlaylistSize() {
		// A null list counts as size 0.
		return null != this.data.getPlaylist() ? this.data.getPlaylist().size() :  0;
	}
	
	public boolean hasPlaylist() {
		List<PlaylistItem> items = this.data.getPlaylist();
		return null != items && 0 != items.size();
	}
	
	public boolean hasNext() {
		// With an empty or null list this evaluates 0 < -1, so it is false.
		return this.index < this.getPlaylistSize() - 1;
	}
	
	public boolean hasPrevious() {
		// False at the first item, so previous() never moves below 0.
		return this.index > 0;
	}
	
	public abstract void next();
	
	public abstract void jumpTo(int i);
	
	public abstract void previous();
	
}
