/*
 * Holds a parsed playlist reply: an error object, an id, the item list and a start index, plus raw
 * JSON text and a player listener that callers attach afterwards.
 */
package playlist;

import player.control.PlayerEventListener;
import media.PlaylistItem;

import com.google.gson.annotations.Expose;

import java.util.List;

import org.json.JSONObject;

public class PlaylistResponse {
    /**
     * Has no setter, so only deserialization or reflection fills it.
     */
    private JSONObject error;
    private String id;
    private List<PlaylistItem> playlist;
    /**
     * A missing value leaves the primitive at 0.
     */
    private int start_index;
    /**
     * Being transient, Gson neither reads nor writes it; only setMediaPlayListListener sets it.
     */
    private transient PlayerEventListener mediaPlayListListener;
    /**
     * These flags apply only when Gson honors Expose annotations.
     */
    @Expose(deserialize = false, serialize = false)
    private String rawJson;

    public JSONObject getError() {
        return error;
    }

    public String getId() {
        return id;
    }

    public PlayerEventListener getMediaPlayListListener() {
        return mediaPlayListListener;
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public String getRawJson() {
        return rawJson;
    }

    public int getStart_index() {
        return start_index;
    }

    public void setMediaPlayListListener(PlayerEventListener mediaPlayListListener) {
        this.mediaPlayListListener = mediaPlayListListener;
    }

    public void setPlaylist(List<PlaylistItem> playlist) {
        this.playlist = playlist;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public void setStart_index(int start_index) {
        this.start_index = start_index;
    }
}
