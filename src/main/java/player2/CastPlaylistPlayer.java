/*
 * Plays a playlist on a cast device through the shared stream controller from MiteNorManager. It
 * also relays that controller's player callbacks, and the playlist controller's callbacks, to one
 * event listener and one state listener. Navigation takes one of two paths. On a Pigeon device,
 * the parsed playlist and the currentIndex field drive the stream controller directly. On any
 * other device, the PlaylistController built by loadPlaylistFromJson handles next, previous and
 * jumps. Either way, playMedia starts each item and records its index through onItemChanged. The
 * constructor registers this object with the stream controller, and release must be called to
 * unregister it.
 */
package player2;

import player.control.PlayerControls;
import player.control.PlayerEventListener;

import app.controller.MiteNorManager;
import app.playlist.PlaylistController;
import app.playlist.PlaylistController.PlaylistListener;
import app.playlist.PlaylistControllerFactory;
import playlist.PlaylistResponse;
import media.PlaylistItem;
import page.PageLoader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.VideoMediaItem;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Media player that drives playback on the cast device through the stream controller
 * and forwards player and playlist events to the registered listeners.
 */

public class CastPlaylistPlayer implements PlayerControls, MediaPlayerApi.MediaPlayerStateListener, PlayerEventListener, PlaylistListener {
    /**
     * Only checked to add the AirPlay start delay.
     */
    private final DeviceInfo deviceInfo;
    /**
     * Bound to the main looper, so the delayed AirPlay starts and the onStatus work run on the UI
     * thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The parsed playlist last given to play, onStatus or loadPlaylistFromJson; Pigeon navigation
     * reads its size and start index.
     */
    private PlaylistResponse playlist;
    /**
     * Set only by loadPlaylistFromJson and cleared by release; non-Pigeon navigation needs it.
     */
    private PlaylistController playlistSession;
    private MediaPlayerApi.MediaPlayerStateListener stateListener;
    private PlayerEventListener listener;
    private Context context;
    /**
     * Holds the reported duration; it is reset to -1 whenever playback stops or fails.
     */
    private long duration;
    /**
     * Updated only through onItemChanged or play; getCurrentIndex returns it only for Pigeon
     * devices.
     */
    private int currentIndex = 0;

    public CastPlaylistPlayer(Context context, DeviceInfo deviceInfo, ConnectionManager connectionManager) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        MiteNorManager.getInstance().getStreamController().addMediaListener(this);
    }


    /**
     * Notifies the listener before it starts the URL, so the UI shows the item even if the start
     * fails. The call reads playlistSession, so it must already be set; otherwise the exception is
     * caught and printed and nothing plays.
     */
    private void playMedia(String src, String page, String title, String image, String image2, String type) {
        try {
            MediaItem mediaItem = new VideoMediaItem(src, page, title, playlistSession.getStartIndexText(), image, image2, type);
            onItemChanged(mediaItem, playlistSession.getIndex());

            // A false return is reported as error type -1. That value falls to the default case of
            // mediaPlayerDidFailed, which moves to the next item on non-Pigeon devices.
            if (!MiteNorManager.getInstance().getStreamController().startMediaUrl(context, src, null, -1L, title)) {
                mediaPlayerDidFailed(null, -1, "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSinglePage(String pageInfo) {
        // Any current playback is stopped first, so the new item does not overlap the old one.
        // STOPPED and UNKNOWN are skipped because there is nothing to stop.
        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }

        PlaylistItem item = new Gson().fromJson(pageInfo, PlaylistItem.class);
        // The page comes from the playlist entry at getCurrentIndex(), so a playlist must be loaded and
        // that index must exist in it.
        item.setPage(playlist.getPlaylist().get(getCurrentIndex()).getPage());

        // On AirPlay the start waits 700 ms after the stop, giving the receiver time to settle.
        // Other devices start at once.
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The item's src, page, title and image are used, with an empty second image
                    // and the fixed type "stream".
                    playMedia(item.getSrc(), item.getPage(), item.getTitle(), item.getImage(), "", "stream");
                }
            }, 700);
        } else {
            playMedia(item.getSrc(), item.getPage(), item.getTitle(), item.getImage(), "", "stream");
        }
    }

    @Override
    public ArrayList getPlaylist() {
        // Rebuilds the list on every call from playlistSession's data, so playlistSession must be
        // set. Each entry becomes a VideoMediaItem with empty second image and type.
        ArrayList list = new ArrayList();
        for (PlaylistItem item : playlistSession.getData().getPlaylist()) {
            list.add(new VideoMediaItem(item.getSrc(), item.getPage(), item.getTitle(), item.getIndex(), item.getImage(), "", ""));
        }
        return list;
    }

    @Override
    public int getCurrentIndex() {
        if (MiteNorManager.getInstance().isPigeonDevice()) {
            // Returns 0 until a playlist has been parsed.
            return playlist != null ? currentIndex : 0;
        } else {
            return playlistSession != null ? playlistSession.getIndex() : 0;
        }
    }

    @Override
    public void setListener(PlayerEventListener event){
        listener = event;
    }

    @Override
    public void decreaseVolume() {
        MiteNorManager.getInstance().getStreamController().decreaseVolume();
    }

    @Override
    public void onOpenPage(final String src, final String page, final String title, final String image, final String image2, final String type) {
        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }

        if (deviceInfo instanceof AirPlayDeviceInfo) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playMedia(src, page, title, image, image2, type);
                }
            }, 700);
        } else {
            playMedia(src, page, title, image, image2, type);
        }
    }

    @Override
    public void jumpTo(int index) {
        if (MiteNorManager.getInstance().isPigeonDevice()) {
            // The start index is recorded on the playlist before the controller jumps, so the
            // playlist keeps the chosen position.
            playlist.setStart_index(index);
            MiteNorManager.getInstance().getStreamController().jumpToItem(index);
        } else {
            if (playlistSession != null)
                playlistSession.jumpTo(index);
        }
    }

    @Override
    public void onStart() {
        if (listener != null)
            listener.onStart();
    }

    @Override
    public void onStop() {
        if (listener != null)
            listener.onStop();
    }

    @Override
    public void increaseVolume() {
        MiteNorManager.getInstance().getStreamController().increaseVolume();
    }


    @Override
    public void addStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        // Replaces any earlier listener; only one state listener is kept.
        stateListener = listener;
    }

    @Override
    public MediaPlayerApi.State getState() {
        return MiteNorManager.getInstance().getStreamController().getPlayerState();
    }

    @Override
    public void onItemChanged(MediaItem item, int index) {
        // Every item change passes through here, so currentIndex follows both playMedia and
        // playlist-controller changes.
        currentIndex = index;
        if (listener != null)
            listener.onItemChanged(item, index);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayer, int errorType, String msg) {
        duration = -1;
        // Error types 1, 3, 4 and 6 stop the player, and type 2 does nothing. Types 5, 7 and any
        // other code skip to the next item, except on Pigeon devices. For example, the -1 from
        // playMedia skips ahead on a non-Pigeon device. The state listener is told in every case
        // after the switch.
        switch (errorType) {
            case 1:
                mediaPlayer.stop();
                break;
            case 2:
                break;
            case 3:
                mediaPlayer.stop();
                break;

            case 4:
                mediaPlayer.stop();
                break;

            case 5:
                if (!MiteNorManager.getInstance().isPigeonDevice())
                    next();
                break;

            case 6:
                mediaPlayer.stop();
                break;

            case 7:
                if (!MiteNorManager.getInstance().isPigeonDevice())
                    next();
                break;

            default:
                if (!MiteNorManager.getInstance().isPigeonDevice())
                    next();
                break;
        }
        if (stateListener != null)
            stateListener.mediaPlayerDidFailed(mediaPlayer, errorType, msg);
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi mediaPlayer) {

        if (stateListener != null)
            stateListener.mediaPlayerDidStart(mediaPlayer);
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayer, MediaPlayerApi.Cause reason) {
        duration = -1;
        switch (reason) {
            // A stop from the remote side ends the current item. Playback goes on to the next item
            // if the session has one; otherwise the listener's onStart is called. Any other cause
            // only resets the duration and is passed on.
            case REMOTE:
                if (playlistSession != null && playlistSession.hasNext()) {
                    next();
                } else {
                    onStart();
                }
                break;
            default:
                break;
        }

        if (stateListener != null)
            stateListener.mediaPlayerDidStop(mediaPlayer, reason);
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayer, long duration) {

        // Kept before forwarding, so the field matches what the state listener receives.
        this.duration = duration;

        if (stateListener != null)
            stateListener.mediaPlayerDurationIsReady(mediaPlayer, duration);

    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayer, long currentTime) {

        if (stateListener != null)
            stateListener.mediaPlayerTimeDidChange(mediaPlayer, currentTime);

    }

    @Override
    public void onError(PlaylistController session, String playerError, String errorMessage) {

        // Stops playback before handling the error, as onOpenPage does.
        if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN) {
            stop();
        }
            // Integer.valueOf throws NumberFormatException if playerError is not numeric, so the
            // code must be a decimal integer string.
            int iErr = Integer.valueOf(playerError);
            switch (iErr){
                case PageLoader.ERROR_CAST_PAGE:
                    int index = session.getIndex();
                    PlaylistItem item = session.getData().getPlaylist().get(index);

                    // The failed page URL is used as both source and page. The title gets the item
                    // index appended, and a missing type defaults to "html". This lets the
                    // listener show the page as the current item even though it did not cast.
                    MediaItem mediaItem = new VideoMediaItem(item.getPage(),
                            item.getPage(),
                            item.getTitle()+" "+item.getIndex(),
                            playlistSession.getStartIndexText(),
                            item.getImage(),
                            "",
                            item.getType()==null?"html":item.getType()
                    );
                    onItemChanged(mediaItem, session.getIndex());
                    break;
                default:
                    // Any other error code is only shown to the user as a short toast of code and
                    // message.
                    Toast.makeText(context, playerError+":"+errorMessage, Toast.LENGTH_SHORT).show();
            }

        // Whatever the error, playback moves on when the session has another item; at the end of
        // the list the listener's onStart is called instead.
        if (session.hasNext())
            next();
        else
            onStart();
    }

    @Override
    public void next() {
        if (MiteNorManager.getInstance().isPigeonDevice()) {
            if (playlist != null) {
                // Stops at the last entry. For example, with 5 items and index 4, nothing happens.
                // With no playlist parsed, the call is also ignored.
                if (getCurrentIndex() == playlist.getPlaylist().size() - 1) {
                    return;
                } else {
                    MiteNorManager.getInstance().getStreamController().playNextItem();
                }
            }
        } else
            playlistSession.next();
    }

    @Override
    public void play(String playlistJson) {
        // Parses the JSON and keeps the raw text on the playlist object, then registers this
        // object for its callbacks before streaming starts.
        playlist = new Gson().fromJson(playlistJson, PlaylistResponse.class);
        playlist.setRawJson(playlistJson);
        playlist.setMediaPlayListListener(this);
        // currentIndex is set to the start index before the stream controller begins, so
        // getCurrentIndex() is right from the first callback.
        currentIndex = playlist.getStart_index();
        MiteNorManager.getInstance().getStreamController().startStream(context, playlist);
    }

    @Override
    public void onStatus(final PlaylistResponse playlistResponse) {
        // Posted to the main thread, where the new playlist is serialised back to JSON and
        // reloaded. This rebuilds playlistSession for it before the listener's onStop is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playlist = playlistResponse;
                loadPlaylistFromJson(context, new Gson().toJson(playlistResponse));
                onStop();
            }
        });
    }

    @Override
    public boolean pause() {
        return MiteNorManager.getInstance().getStreamController().pauseMedia();
    }

    @Override
    public void previous() {
        if (MiteNorManager.getInstance().isPigeonDevice()) {
            // Index 0 is the first item, so nothing happens. Otherwise, for example, index 3 jumps
            // to item 2.
            if (getCurrentIndex() == 0) {
                return;
            } else {
                MiteNorManager.getInstance().getStreamController().jumpToItem(getCurrentIndex() - 1);
            }
        } else
            playlistSession.previous();
    }

    @Override
    public void release() {
        // Unregisters from the stream controller and drops both listeners and the session, so
        // later callbacks are not forwarded. Non-Pigeon navigation and getPlaylist need a new
        // loadPlaylistFromJson call afterwards.
        MiteNorManager.getInstance().getStreamController().removeMediaListener(this);
        playlistSession = null;
        listener = null;
        stateListener = null;
    }

    @Override
    public boolean resume() {
        return MiteNorManager.getInstance().getStreamController().resumeMedia();
    }

    @Override
    public void seek(int position) {
        MiteNorManager.getInstance().getStreamController().seekMedia(position);
    }

    @Override
    public void stop() {
        MiteNorManager.getInstance().getStreamController().stopPlaying();
    }

    @Override
    public void onPlaylistLoaded(String playlist) {
        // The loaded JSON is not used; loading only triggers the listener's onStop.
        onStop();
    }

    /**
     * Parses the playlist and creates a playlist controller for it.
     *
     * @param playlistJson Json format playlist
     */
    public void loadPlaylistFromJson(Context context, String playlistJson) {
        playlist = new Gson().fromJson(playlistJson, PlaylistResponse.class);
        playlist.setRawJson(playlistJson);
        playlist.setMediaPlayListListener(this);
        // Created last, once the playlist has its raw JSON and listener, and with this object as
        // its listener.
        playlistSession = PlaylistControllerFactory.create(context, playlist, this);
    }
}
