/*
 * Drives playback on the receiver and keeps the state it reports. Each command goes out through
 * WireApi.send and returns true at once, so true only means the command was handed over; it is
 * dropped when not connected. Replies update the state field and call the
 * MediaPlayerStateListener. Playlist progress goes instead to the listener inside the
 * PlaylistResponse most recently given to playPlaylist.
 */
package com.teltetix.androidkit.mitenor.wire;

import android.content.Context;

import com.google.gson.Gson;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.media.item.VideoMediaItem;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import media.PlaylistItem;
import mediaplayer.ExtendedMediaPlayerApi;
import player.control.PlayerEventListener;
import playlist.PlaylistResponse;

/**
 * Media commands to the receiver: "media.play" (url, mime, start, title), "media.pause",
 * "media.resume", "media.seek" (position), "media.stop", "media.volume" (step +1/-1),
 * "media.subtitle" (name, bytes as payload); for a whole playlist "playlist.play" (json),
 * "playlist.jump" (index), "playlist.next" and "playlist.close". The receiver reports
 * "media.started", "media.paused", "media.time" (time), "media.duration" (duration),
 * "media.stopped" (cause: LOCAL, REMOTE or ERROR) and "media.failed" (code, reason); while it
 * plays a whole playlist, "playlist.item" (index) when it moves to an item and "playlist.ended"
 * after the last one, which go to the playlist's own listener (onItemChanged, onStart).
 */
public class WireMediaPlayerApi extends WireApi implements ExtendedMediaPlayerApi {
    private final MediaPlayerStateListener listener;
    /**
     * Volatile because onMessage writes it on the main thread while getState may read it from any
     * thread; it stays UNKNOWN until the receiver reports something.
     */
    private volatile State state = State.UNKNOWN;
    /**
     * Set by playPlaylist and never cleared here, closePlaylist included, so later playlist.item
     * messages are resolved against the most recent playlist.
     */
    private PlaylistResponse playlist;

    public WireMediaPlayerApi(MediaPlayerApiBuilder builder) {
        super(builder, "media");
        this.listener = builder.getMediaPlayerStateListener();
    }

    @Override
    public boolean play(Context context, String url, String mimeType, long startTime, String title) {
        send("media.play", "url", url, "mime", mimeType, "start", startTime, "title", title);
        // Returns true even when not connected, because send drops the command without a signal.
        return true;
    }

    @Override
    public boolean pause() {
        send("media.pause");
        return true;
    }

    @Override
    public boolean resume() {
        send("media.resume");
        return true;
    }

    @Override
    public void seek(int position) {
        send("media.seek", "position", position);
    }

    @Override
    public void stop() {
        send("media.stop");
    }

    @Override
    public void increaseVolume() {
        // Sends only a direction, +1 here and -1 below, never an absolute volume.
        send("media.volume", "step", 1);
    }

    @Override
    public void decreaseVolume() {
        send("media.volume", "step", -1);
    }

    @Override
    public void uploadSubtitle(InputStream in, String name) throws Exception {
        // Buffers the whole file so its length can go in the "len" field ahead of the bytes; the
        // stream is left open.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        sendWithPayload(bytes.toByteArray(), "media.subtitle", "name", name);
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public boolean playPlaylist(Context context, PlaylistResponse playlist) {
        this.playlist = playlist;
        // Prefers the raw JSON the playlist was parsed from, so the receiver gets it unchanged;
        // the object is reserialized with Gson only when that is null.
        String json = playlist.getRawJson() != null ? playlist.getRawJson() : new Gson().toJson(playlist);
        send("playlist.play", "json", json);
        return true;
    }

    @Override
    public boolean jumpToItem(int index) {
        send("playlist.jump", "index", index);
        return true;
    }

    @Override
    public void playNextItem() {
        send("playlist.next");
    }

    @Override
    public void closePlaylist() {
        send("playlist.close");
    }

    @Override
    protected void onMessage(String op, JSONObject message, byte[] payload) {
        switch (op) {
            case "media.started":
                state = State.PLAYING;
                if (listener != null) listener.mediaPlayerDidStart(this);
                break;
            case "media.paused":
                // Only the state changes here; no listener method is called for a pause.
                state = State.PAUSED;
                break;
            case "media.time":
                if (listener != null) listener.mediaPlayerTimeDidChange(this, message.optLong("time"));
                break;
            case "media.duration":
                if (listener != null) listener.mediaPlayerDurationIsReady(this, message.optLong("duration"));
                break;
            case "media.stopped":
                state = State.STOPPED;
                // A message without a "cause" field counts as REMOTE.
                if (listener != null) listener.mediaPlayerDidStop(this, Cause.valueOf(message.optString("cause", Cause.REMOTE.name())));
                break;
            case "media.failed":
                // A failure also ends playback, so getState reports STOPPED afterwards.
                state = State.STOPPED;
                if (listener != null) listener.mediaPlayerDidFailed(this, message.optInt("code"), message.optString("reason"));
                break;
            case "playlist.item":
            case "playlist.ended":
                // "playlist.ended" carries no index; optInt then gives 0, which onPlaylistMessage
                // ignores for that op.
                onPlaylistMessage(op, message.optInt("index"));
                break;
            default:
                break;
        }
    }

    private void onPlaylistMessage(String op, int index) {
        // Nothing happens unless playPlaylist has been called with a playlist that has a listener.
        PlayerEventListener playlistListener = playlist != null ? playlist.getMediaPlayListListener() : null;
        if (playlistListener == null) {
            return;
        }
        if (op.equals("playlist.ended")) {
            // After the last item the playlist listener gets onStart, not an end callback.
            playlistListener.onStart();
        } else if (index >= 0 && index < playlist.getPlaylist().size()) {
            PlaylistItem item = playlist.getPlaylist().get(index);
            // Builds a VideoMediaItem from the entry's fields, with an empty string as the sixth
            // argument, and passes the index along.
            playlistListener.onItemChanged(new VideoMediaItem(item.getSrc(), item.getPage(), item.getTitle(),
                    item.getIndex(), item.getImage(), "", item.getType()), index);
        }
    }
}
