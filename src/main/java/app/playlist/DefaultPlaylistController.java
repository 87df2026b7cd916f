/*
 * Moves through the playlist held by the base class and loads the current item through the shared
 * page loader. Each navigation method changes index and then calls loadCurrentItem, which posts
 * the load to the main thread and routes the loader's callbacks to the listener. A loaded page
 * that is itself a playlist of more than one item is spliced into the current list in place of the
 * item that produced it. The first of those new items is then loaded.
 */
package app.playlist;

import android.content.Context;
import android.os.Handler;

import page.PageLoader;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import media.PlaylistItem;
import playlist.PlaylistResponse;

/**
 * 
 * Default playlist controller
 * 
 * Loads the current playlist item through the page loader on the main thread
 * and forwards the loader's results to the listener.
 *
 */
public class DefaultPlaylistController extends PlaylistController {

	public DefaultPlaylistController(Context context, PlaylistResponse data, PlaylistListener listener) {
		super(context, data, listener);
	}

    /*
     * Playlist controller methods
     */
	@Override
	public void next() {
		if (this.hasNext()) {
			this.index++;
			this.loadCurrentItem();
		}
	}
	
	@Override
	public void jumpTo(int i) {
        // Out-of-range indexes are ignored. With no playlist, only index 0 is accepted, and it
        // reloads the current item without changing index.
        if (this.hasPlaylist()) {
    		if (i >= 0 && i < this.getPlaylistSize()) {
    			this.index = i;
    			this.loadCurrentItem();
    		}
        } else {
            if (i != 0) {
                return;
            }
            loadCurrentItem();
       }
	}
	
	@Override
	public void previous() {
		if (this.hasPrevious()) {
			this.index--;
			this.loadCurrentItem();
		}
	}

    /*
     * Internal loading code
     */
	protected void loadCurrentItem() {
		// Read before posting, so the item is fixed even if index changes before the posted task
		// runs.
		final PlaylistItem item = this.data.getPlaylist().get(this.index);
		
		// Posting to the main looper runs the loader on the main thread, whatever thread called
		// the navigation method.
		new Handler(context.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                
                PageLoader pl = PageLoader.getInstance(context.getApplicationContext());   
                pl.setListener(new PageLoader.Listener() {
                    
                    @Override
                    public void onPageError(String code, String message) {
                        listener.onError(DefaultPlaylistController.this, code, message);
                    }                    
                    
                    @Override
                    public void onPage(String body) {
                        
                        JSONObject page;
                        try {
                            page = new JSONObject(body);
                            JSONArray playlist = page.optJSONArray("playlist");

                            // A playlist of exactly one item counts as a single page, so the whole
                            // body goes to onSinglePage.
                            if (null != playlist && playlist.length() > 1) {
                                // mergePlaylist posts the next load, so onPlaylistLoaded reaches
                                // the listener before the first merged item is loaded.
                                mergePlaylist(page);
                                listener.onPlaylistLoaded(body);
                            } else {
                               listener.onSinglePage(body);
                            }
                            
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not JSON is cast as a page, as the loader does with one.
                            onPageError(String.valueOf(PageLoader.ERROR_CAST_PAGE), item.getPage());
                        }
                                                
                    }
                    
                    @Override
                    public void onOpenPage(String src, String page, String title, String image, String image2,
                            String type) {
                        listener.onOpenPage(src, page, title, image, image2, type);
                    }
                });
                // The type falls back to html when the item has none; the item's page is passed
                // both first and last.
                pl.load(item.getPage(), item.getTitle(), item.getImage(), 
                        item.getType() != null ? item.getType() : "html", item.getSrc(), item.getPage());
            }
            
        });
	}
	

	
	/*
	 * Merge current playlist with the given one
	 * 
	 * Parameter jsonObject should be decoded json model with the playlist meta information;
	 * its items replace the current item.
	 */
	public void mergePlaylist(JSONObject jsonObject) {
	    PlaylistResponse newPlaylist 
	        = new Gson().fromJson(jsonObject.toString(), PlaylistResponse.class);
	    List<PlaylistItem> newItems = newPlaylist.getPlaylist();
	    
        List<PlaylistItem> parentItems = data.getPlaylist();
        
        // Replaces the current item with the new ones at the same position. For example, [A, B, C]
        // at index 1 with new items [X, Y] becomes [A, X, Y, C], and X is loaded next.
        parentItems.remove(this.index);
        parentItems.addAll(this.index, newItems);
        
        // If X's page is itself a playlist of more than one item, the same expansion repeats at
        // this index.
        this.loadCurrentItem();
	}
}
