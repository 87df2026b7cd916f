/*
 * Background service that owns one PlayerControls and relays its events to any number of
 * registered listeners. setPlayer releases any previous player, subscribes this service to the new
 * one for playlist and state events, and takes a partial wake lock. Each incoming callback is then
 * fanned out to the matching listener list. Clients bind through LocalBinder to reach the service
 * and call its playback methods. release, which onDestroy also runs, frees the player and the wake
 * lock, and an intent with action "action_foreground" moves the service to the foreground with a
 * notification.
 */
package com.lorsato.miraapp.media;

import g2.PendingIntentFactory;
import app.util.Logger;

import player.control.PlayerControls;
import player.control.PlayerEventListener;

import playlist.PlaylistResponse;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.media.item.MediaItem;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayListService extends Service implements MediaPlayerApi.MediaPlayerStateListener, PlayerEventListener {
    /**
     * Set each time a foreground start is requested.
     */
    private Notification foregroundNotification;
    private final IBinder binder = new LocalBinder();
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null before setPlayer and after release. The getters then return defaults, but pause,
     * resume, seek, playUrl, playItemAt and the volume methods call it directly.
     */
    private PlayerControls player;
    /**
     * Dispatch iterates a copy-on-write snapshot, so a listener that adds or removes listeners
     * during a callback does not disturb the loop. The synchronized blocks make each
     * check-then-add or check-then-remove atomic.
     */
    private CopyOnWriteArrayList<MediaPlayerApi.MediaPlayerStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<PlayerEventListener> playlistListeners = new CopyOnWriteArrayList<>();
    /**
     * Held from setPlayer until release; null means no lock is held.
     */
    private PowerManager.WakeLock wakeLock = null;

    public class LocalBinder extends Binder {
        public MediaPlayListService getService() {
            return MediaPlayListService.this;
        }
    }

    /**
     * Creates and acquires a lock only when none is held, so calling setPlayer again does not
     * stack locks. A partial lock keeps the CPU running with the screen off, and with no timeout
     * it stays until releaseWakeLock.
     */
    private void acquireWakeLock() {
        if (this.wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaService");
            PowerManager.WakeLock wakeLock = this.wakeLock;
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Tapping the notification opens MainActivity. On Android O and later a channel is required,
     * so a low-importance channel is created first, and creating it again with the same id does
     * not add a second channel.
     */
    private Notification createNotification() {
        Intent intent = new Intent(this, MainActivity.class);

        PendingIntent activityPendingIntent = PendingIntentFactory.getActivityPendingIntent(this, 0, intent, 0);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
            NotificationChannel createChannel = new NotificationChannel("MediaPlayerListServiceNotifyID", "playing", NotificationManager.IMPORTANCE_LOW);
            createChannel.setDescription("playing");
            notificationManager.createNotificationChannel(createChannel);
            builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_media_notify).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setContentTitle("playing").setChannelId("MediaPlayerListServiceNotifyID").setContentIntent(activityPendingIntent);
        } else {
            builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_media_notify).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setContentTitle("playing").setContentIntent(activityPendingIntent);
        }
        return builder.build();
    }

    /**
     * The field is cleared after release so the next acquireWakeLock creates a fresh lock and a
     * second call does nothing.
     */
    private void releaseWakeLock() {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null) {
            wakeLock.release();
            this.wakeLock = null;
        }
    }

    /**
     * A listener already registered is ignored, so each listener receives every event once.
     */
    public void addPlaylistListener(PlayerEventListener playerEventListener) {
        synchronized (this.playlistListeners) {
            if (!this.playlistListeners.contains(playerEventListener)) {
                this.playlistListeners.add(playerEventListener);
            }
        }
    }

    public void addStateListener(MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener) {
        synchronized (this.stateListeners) {
            if (!this.stateListeners.contains(mediaPlayerStateListener)) {
                this.stateListeners.add(mediaPlayerStateListener);
            }
        }
    }

    public void decreaseVolume() {
        this.player.decreaseVolume();
    }

    /**
     * Returns 0 when no player is set.
     */
    public int getCurrentIndex() {
        PlayerControls playerControls = this.player;
        if (playerControls != null) {
            return playerControls.getCurrentIndex();
        }
        return 0;
    }

    /**
     * Playlist callbacks like this one are forwarded in registration order to every playlist
     * listener. The lock is held for the whole loop, so add and remove calls from other threads
     * wait until it ends.
     */
    @Override
    public void onStart() {
        synchronized (this.playlistListeners) {
            Iterator<PlayerEventListener> it = this.playlistListeners.iterator();
            while (it.hasNext()) {
                it.next().onStart();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Returns null without a player, whereas getCurrentIndex returns 0 and getState returns
     * UNKNOWN.
     */
    public ArrayList getPlaylist() {
        PlayerControls playerControls = this.player;
        if (playerControls == null) {
            return null;
        }
        return playerControls.getPlaylist();
    }

    /**
     * Releasing here keeps the player and wake lock from outliving the service.
     */
    @Override
    public void onDestroy() {
        release(null);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        synchronized (this.playlistListeners) {
            Iterator<PlayerEventListener> it = this.playlistListeners.iterator();
            while (it.hasNext()) {
                it.next().onStop();
            }
        }
    }

    public MediaPlayerApi.State getState() {
        PlayerControls playerControls = this.player;
        if (playerControls == null) {
            return MediaPlayerApi.State.UNKNOWN;
        }
        return playerControls.getState();
    }

    @Override
    public void onStatus(PlaylistResponse playlistResponse) {
        synchronized (this.playlistListeners) {
            Iterator<PlayerEventListener> it = this.playlistListeners.iterator();
            while (it.hasNext()) {
                it.next().onStatus(playlistResponse);
            }
        }
    }

    public void increaseVolume() {
        this.player.increaseVolume();
    }

    @Override
    public void onItemChanged(MediaItem mediaItem, int index) {
        synchronized (this.playlistListeners) {
            Iterator<PlayerEventListener> it = this.playlistListeners.iterator();
            while (it.hasNext()) {
                it.next().onItemChanged(mediaItem, index);
            }
        }
    }

    /**
     * Returns the base result, false, so onRebind is not requested for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * State callbacks are relayed the same way to every state listener, with the player, code and
     * reason unchanged.
     */
    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int code, String reason) {
        synchronized (this.stateListeners) {
            Iterator<MediaPlayerApi.MediaPlayerStateListener> it = this.stateListeners.iterator();
            while (it.hasNext()) {
                it.next().mediaPlayerDidFailed(mediaPlayerApi, code, reason);
            }
        }
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi mediaPlayerApi) {
        synchronized (this.stateListeners) {
            Iterator<MediaPlayerApi.MediaPlayerStateListener> it = this.stateListeners.iterator();
            while (it.hasNext()) {
                it.next().mediaPlayerDidStart(mediaPlayerApi);
            }
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayerApi, MediaPlayerApi.Cause cause) {
        synchronized (this.stateListeners) {
            Iterator<MediaPlayerApi.MediaPlayerStateListener> it = this.stateListeners.iterator();
            while (it.hasNext()) {
                it.next().mediaPlayerDidStop(mediaPlayerApi, cause);
            }
        }
    }

    /**
     * next and previous do nothing without a player.
     */
    public void next() {
        PlayerControls playerControls = this.player;
        if (playerControls != null) {
            playerControls.next();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unrecognised action simply return START_NOT_STICKY, so the system
        // does not recreate the service after killing it.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action != null) {
            Logger.logVerbose("MediaPlayListService", "State Action = " + action);
            if (action.equals("action_foreground")) {
                Notification notification = createNotification();
                this.foregroundNotification = notification;
                // startId serves as the notification id. It is always positive, which
                // startForeground requires.
                startForeground(startId, notification);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayerApi, long duration) {
        synchronized (this.stateListeners) {
            Iterator<MediaPlayerApi.MediaPlayerStateListener> it = this.stateListeners.iterator();
            while (it.hasNext()) {
                it.next().mediaPlayerDurationIsReady(mediaPlayerApi, duration);
            }
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayerApi, long time) {
        synchronized (this.stateListeners) {
            Iterator<MediaPlayerApi.MediaPlayerStateListener> it = this.stateListeners.iterator();
            while (it.hasNext()) {
                it.next().mediaPlayerTimeDidChange(mediaPlayerApi, time);
            }
        }
    }

    /**
     * playItemAt, playUrl and seek pass their arguments straight through, so a player must already
     * be set.
     */
    public void playItemAt(int index) {
        this.player.jumpTo(index);
    }

    public void playUrl(String url) {
        this.player.play(url);
    }

    public void previous() {
        PlayerControls playerControls = this.player;
        if (playerControls != null) {
            playerControls.previous();
        }
    }

    /**
     * The argument is ignored, and onDestroy passes null. Afterwards setPlayer must run again
     * before the direct playback methods can work.
     */
    public void release(MediaPlayerApi mediaPlayerApi) {
        PlayerControls playerControls = this.player;
        if (playerControls != null) {
            playerControls.release();
            this.player = null;
        }
        releaseWakeLock();
    }

    public void removePlaylistListener(PlayerEventListener playerEventListener) {
        synchronized (this.playlistListeners) {
            if (this.playlistListeners.contains(playerEventListener)) {
                this.playlistListeners.remove(playerEventListener);
            }
        }
    }

    public void removeStateListener(MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener) {
        synchronized (this.stateListeners) {
            if (this.stateListeners.contains(mediaPlayerStateListener)) {
                this.stateListeners.remove(mediaPlayerStateListener);
            }
        }
    }

    public boolean pause() {
        return this.player.pause();
    }

    public boolean resume() {
        return this.player.resume();
    }

    public void seek(int seconds) {
        this.player.seek(seconds);
    }

    /**
     * The previous player is released before the swap, so only one player is active. The new
     * player must be non-null because setListener is called on it. It gets this service as both
     * event listener and state listener, and then the wake lock is taken if none is held.
     */
    public void setPlayer(PlayerControls player) {
        PlayerControls playerControls = this.player;
        if (playerControls != null) {
            playerControls.release();
            this.player = null;
        }
        this.player = player;
        player.setListener(this);
        this.player.addStateListener(this);
        acquireWakeLock();
    }

    /**
     * Stops playback but keeps the player and the wake lock; only release frees them.
     */
    public void stop() {
        PlayerControls playerControls = this.player;
        if (playerControls != null) {
            playerControls.stop();
        }
    }
}
