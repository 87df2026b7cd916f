/*
 * Coordinates one connection to a cast receiver: it gets authorization, creates a
 * DisplayController session and a MediaPlayerController player, and passes player, display,
 * display-session and authorization callbacks on to registered listeners. startMediaUrl,
 * startStream and sendH264Frame all go through authorize, and the granted callback creates
 * whatever session or player is missing before playback or frames start. A stack of ApiState
 * values records what is being shown, and its top is the current state. connectDevice releases the
 * session, authorization and display session, then authorizes again and uses the saved state and
 * pendingMedia or pendingSource to resume on the new device.
 */
package app.controller;

import android.app.Activity;
import android.content.Context;

import app.util.Logger;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApi.AuthorizationListener;
import com.teltetix.androidkit.mitenor.AuthorizationApi.AuthorizationListener.DeniedReason;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApi.DisplayListener;
import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApi.Cause;
import com.teltetix.androidkit.mitenor.MediaPlayerApi.MediaPlayerStateListener;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.lorsato.miraapp.demo.DemoDeviceInfo;

import app.display.DisplaySession;
import app.display.DisplaySession.DisplaySessionListener;
import playlist.PlaylistResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiManager implements MediaPlayerStateListener, DisplayListener, AuthorizationListener, DisplaySessionListener {

    private static final String TAG = "ApiManager";
    /**
     * Created by the auth listeners on first grant and reused afterward; releasePlayer disconnects
     * it and sets it to null so the next grant builds a fresh one.
     */
    MediaPlayerController mediaPlayer;
    /**
     * Created lazily by createSession with this as its display listener; releaseSession shuts it
     * down and clears it.
     */
    DisplayController session;
    private boolean autoConnect = true;
    private AuthorizationApi authorizationApi;
    /**
     * Holds ApiState values with the current state on top; the constructor and resetStates each
     * leave IDLE at the bottom, and restorePreviousState never pops below one entry, so the stack
     * does not empty after construction.
     */
    private Stack stateStack;
    private AuthorizationListener authorizationListener;
    /**
     * When set, the setup tasks upload this with pendingPath through uploadSubtitle before
     * playback starts, then clear both fields.
     */
    InputStream pendingStream = null;
    String pendingPath = null;
    /**
     * Holds the arguments of the last startMediaUrl playback so that restoreState can replay it on
     * a newly connected device.
     */
    public class MediaRequest{
        public MediaRequest(String url, String mimeType, long startTime, String title){
            this.url = url;
            this.mimeType = mimeType;
            this.startTime = startTime;
            this.title = title;
        }
        public String url;
        public String mimeType;
        public long startTime;
        public String title;
    }
    private String sourceTag = "default";
    /**
     * Set to the last playlist that playPlaylist accepted; restoreState replays it on Pigeon
     * devices.
     */
    PlaylistResponse pendingSource = null;
    /**
     * Replaced on each startMediaPlayback and read by restoreState for devices that are not Pigeon
     * devices.
     */
    MediaRequest pendingMedia;

    /**
     * Values kept on stateStack; connectDevice switches on the current one to decide how to resume
     * after a device change.
     */
    public static enum ApiState {
        IDLE, DISPLAY, H264_STREAMING, CAPTURE, STREAM, LIVECAM
    }

    // Intentionally empty.
    private void restoreH264Streaming() {
    }

    // Intentionally empty.
    private void onH264StreamingStopped() {
    }



    /**
     * Counts PAUSED as playing, so releasePlayer also stops a paused player, and
     * restorePreviousState keeps a paused player running.
     */
    private boolean isPlaying() {
        if (mediaPlayer != null) {
            return MediaPlayerApi.State.PLAYING == mediaPlayer.getState() || MediaPlayerApi.State.PAUSED == mediaPlayer.getState();
        }
        return false;

    }

    /**
     * A new AuthorizationApi is built only when none is held and the current device type requires
     * one. Otherwise the listener is granted at once, with 0x0 and the held api, which may be
     * null. The device checked and used is the one MiteNorManager currently holds; info is not
     * read.
     */
    private void requestAuthorization(DeviceInfo info, AuthorizationListener listener, int width, int height) {
        // Once authorizationApi is held, later calls skip this branch and grant at once; only
        // disconnectAuthorization clears it so that a new api is built.
        if(authorizationApi == null && requiresAuthorization(MiteNorManager.getInstance().getDeviceInfo())) {
            disconnectAuthorization();

            authorizationApi = new AuthorizationApiBuilder(MiteNorSdk.getSharedSdk(), MiteNorManager.getInstance().getDeviceInfo()).
                    setAuthorizationListener(listener).build();

            // If build yields null, nothing connects and the listener is never called back.
            if(authorizationApi != null){
                authorizationApi.connect();
                authorizationApi.requestToDisplay(width, height);
            }
        }else{
            listener.authorizationIsGranted(authorizationApi,0,0);
        }

    }

    /**
     * Google Cast and Pigeon devices need authorization; every other listed type, any unlisted
     * type and null (instanceof is false for null) return false.
     */
    private boolean requiresAuthorization(DeviceInfo deviceInfo){
        if(deviceInfo instanceof GoogleCastDeviceInfo) return true;
        if(deviceInfo instanceof AndroidRxInfo) return false;
        if(deviceInfo instanceof PigeonDeviceInfo) return true;
        if(deviceInfo instanceof AirPlayDeviceInfo) return false;
        if(deviceInfo instanceof DlnaDeviceInfo) return false;
        if(deviceInfo instanceof DemoDeviceInfo) return false;
        return false;
    }

    /**
     * Registering this as display listener routes the controller's role, position and
     * remote-request events through the fan-out methods below to displayListeners.
     */
    final void createSession() {
        session = new DisplayController();
        session.setDisplayListener(this);
    }

    /**
     * The ArrayList-based listener lists are guarded by synchronizing on the list itself in add,
     * remove and dispatch.
     */
    private ArrayList<MediaPlayerStateListener> mediaListeners = new ArrayList<>();
    /**
     * Copy-on-write, so iterating during dispatch reads a snapshot even if a listener unregisters
     * itself.
     */
    private CopyOnWriteArrayList<DisplayApi.DisplayListener> displayListeners = new CopyOnWriteArrayList<>();
    private ArrayList pendingListeners = new ArrayList();
    private ArrayList<DeviceInfoListener> deviceInfoListeners = new ArrayList<>();
    private ArrayList<DisplaySession.DisplaySessionListener> displaySessionListeners = new ArrayList<>();
    /**
     * Built lazily by getDisplaySession for Pigeon devices; releaseDisplaySession drops it.
     */
    private DisplaySession displaySession;

    /**
     * Used when the receiver asks to disconnect; afterward currentState and previousState both
     * report IDLE.
     */
    private void resetStates() {
        stateStack.clear();
        stateStack.push(ApiState.IDLE);
    }

    /**
     * Seeding IDLE lets currentState return IDLE before anything is pushed.
     */
    public ApiManager() {
        stateStack = new Stack();
        stateStack.push(ApiState.IDLE);
    }

    /**
     * Binds to MiteNorManager's current device and activity, and registers this so the session's
     * events reach displaySessionListeners.
     */
    private DisplaySession createDisplaySession(){
        displaySession = new DisplaySession(MiteNorManager.getInstance().getDeviceInfo(), MiteNorManager.getInstance().getActivity());
        displaySession.addListener(this);
        return displaySession;
    }

    /**
     * Returns null for any device other than a Pigeon device.
     */
    public DisplaySession getDisplaySession(){
        DeviceInfo deviceInfo = MiteNorManager.getInstance().getDeviceInfo();
        if(!(deviceInfo instanceof PigeonDeviceInfo)) {
            Logger.logVerbose(TAG, " device is not mitenor : " + deviceInfo.getClass().getSimpleName());
            return null;
        }
        // An existing session is reused as is; connectDevice calls releaseDisplaySession so the
        // next call here builds one for the new device.
        if(displaySession == null)createDisplaySession();
        return displaySession;
    }

    /**
     * Top of the stack, for example STREAM for [IDLE, STREAM].
     */
    public ApiManager.ApiState currentState() {
        if(stateStack.size() > 0) {
            return (ApiManager.ApiState) stateStack.lastElement();
        } else {
            return ApiManager.ApiState.IDLE;
        }
    }

    /**
     * Entry just below the top, for example DISPLAY for [IDLE, DISPLAY, STREAM]; with a single
     * entry it falls back to IDLE.
     */
    public ApiManager.ApiState previousState() {
        if(stateStack.size() >= 2) {
            return (ApiManager.ApiState) stateStack.elementAt(stateStack.size() - 2);
        } else {
            return ApiManager.ApiState.IDLE;
        }
    }

    /**
     * Pushing the state already on top changes nothing, so repeated calls such as one per H.264
     * frame do not grow the stack; distinct changes each add an entry, for example
     * IDLE→STREAM→DISPLAY→STREAM ends with four entries.
     */
    final void pushState(ApiState newState) {
        ApiState lastState = currentState();
        if(lastState != newState) {
            // Going from CAPTURE to DISPLAY pops CAPTURE instead of pushing: [IDLE, DISPLAY,
            // CAPTURE] becomes [IDLE, DISPLAY].
            if(lastState == ApiState.CAPTURE && newState == ApiState.DISPLAY) {
                restorePreviousState();
                return;
            }

            stateStack.push(newState);

            // Leaving H.264 streaming for any other state stops the session's display after the
            // new state is pushed.
            if(newState != ApiState.H264_STREAMING && lastState == ApiState.H264_STREAMING) {
                if(session != null)session.stopDisplaying();
                onH264StreamingStopped();
            }

            Logger.logVerbose(TAG, " lastState = " + lastState + ", newstate = " + newState);
        } else {
            Logger.logVerbose(TAG, " same state = " + lastState);
        }
    }

    /**
     * Pops the top entry unless only one remains, then acts on the state that is uncovered.
     */
    public void restorePreviousState() {
        MiteNorManager.getInstance().getActivity();
        ApiState lastState = currentState();
        if(stateStack.size() >= 2) {
            stateStack.pop();
        }
        ApiState restoredState = currentState();
        Logger.logVerbose(TAG, "currentState = " + lastState + " restoreState = " + restoredState);
        // When returning to H.264 streaming with no media playing or paused, the display is
        // stopped and the session released, so the next sendH264Frame creates a new session.
        if(restoredState == ApiState.H264_STREAMING) {
            if(isPlaying()) {
                Logger.logVerbose(TAG, "keep playing, don't change state");
            } else {
                stopStreamSession();
                releaseSession();
                restoreH264Streaming();
            }
        }
    }

    /**
     * Calls each device listener in registration order while holding the list's lock for the whole
     * dispatch.
     */
    public void notifyDeviceListeners(DeviceInfo info) {

        synchronized(deviceInfoListeners) {
            Iterator<DeviceInfoListener> iterator = deviceInfoListeners.iterator();

            while (iterator.hasNext()) {
                DeviceInfoListener listener = iterator.next();

                listener.onDeviceChanged(info);
            }
        }
    }

    /**
     * Asks for a 0x0 display area, the size used by every internal request; only
     * requestAuthorizationFor passes a real size.
     */
    private void authorize(DeviceInfo info, AuthorizationListener listener) {
        requestAuthorization(info, listener, 0, 0);
    }

    private void setAuthorizationListener(AuthorizationListener listener) {
        authorizationListener = listener;
    }

    private void stopH264() {
        if (session != null) {
            restoreH264Streaming();
        }

    }

    /**
     * Restarts the existing session and does nothing when none exists.
     */
    private void stopLiveCam() {
        if (session != null) {
            session.restart();
        }

    }

    /**
     * Releases the player first so that the auth listener of the replayed request creates a new
     * MediaPlayerController connected to the current device.
     */
    private void restoreState() {
        releasePlayer();
        Activity activity = MiteNorManager.getInstance().getActivity();
        // Pigeon devices replay the saved playlist through startStream; other devices replay the
        // saved URL request through startMediaUrl, which each authorize again.
        if (MiteNorManager.getInstance().isPigeonDevice()) {
            startStream(activity,pendingSource);
        } else {
            startMediaUrl(activity, pendingMedia.url,pendingMedia.mimeType, pendingMedia.startTime, pendingMedia.title);
        }
    }


    /**
     * Every frame goes through authorize; once granted, later frames are granted at once, either
     * because the AuthorizationApi is held or because the device needs none, so each frame is then
     * pushed straight to the session.
     */
    public void sendH264Frame(final byte[] data, final int width, final int height) {

        final AuthorizationListener listener = new AuthorizationListener() {
        @Override
        public void authorizationIsDenied(AuthorizationApi api, DeniedReason reason) {
            disconnectAuthorization();
        }

        @Override
        public void authorizationIsGranted(AuthorizationApi api, int availableWidth, int availableHeight) {
            // The first granted frame creates the session; pushState is then a no-op for later
            // frames because the state is already H264_STREAMING.
            if(session == null)
                createSession();
            if(session != null){
                pushState(ApiManager.ApiState.H264_STREAMING);
                session.sendH264Data(data, width, height);
            }
        }
    };
        // A denial drops any held authorization, so the next frame starts a fresh request.
        authorize(MiteNorManager.getInstance().getDeviceInfo(), listener);
    }



    public void decreaseVolume() {
        if(mediaPlayer != null) {
            mediaPlayer.volumeDown();
        }

    }

    /**
     * UNKNOWN when no player exists; pauseMedia and resumeMedia below likewise report false
     * without a player.
     */
    public MediaPlayerApi.State getPlayerState() {
        return mediaPlayer != null?mediaPlayer.getState():MediaPlayerApi.State.UNKNOWN;
    }

    public boolean pauseMedia() {
        return mediaPlayer != null?mediaPlayer.pause():false;
    }

    public boolean resumeMedia() {
        return mediaPlayer != null?mediaPlayer.resume():false;
    }

    public void increaseVolume() {
        if(mediaPlayer != null) {
            mediaPlayer.volumeUp();
        }

    }

    public void seekMedia(int milliseconds) {
        if(mediaPlayer != null) {
            mediaPlayer.seek(milliseconds);
        }

    }

    public void closePlaylist() {
        if(mediaPlayer != null) {
            mediaPlayer.closePlaylist();
        }

    }

    public void playNextItem() {
        if(mediaPlayer != null) {
            mediaPlayer.playNextItem();
        }

    }

    public void stopPlaying() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
        }

    }

    public void stopStreamSession() {
        if(session != null) {
            session.stopDisplaying();
        }

    }

    /**
     * Stops an active display session before authorizing, and returns true at once because
     * playback starts later in MediaAuthListener's granted callback.
     */
    public boolean startMediaUrl(final Context context, final String url, final String mimeType, final long startTime, final String title) {
        if(currentState() == ApiState.DISPLAY && session != null) {
            session.stopDisplaying();
        }

        // When no authorization is needed or one is already held, this grants synchronously and
        // playback begins before the method returns.
        authorize(MiteNorManager.getInstance().getDeviceInfo(), new MediaAuthListener(this,url,mimeType,startTime,title,context));
        return true;
    }

    /**
     * Returns true even when no player exists to jump.
     */
    public boolean jumpToItem(int index) {
        if(mediaPlayer != null) {
            mediaPlayer.jumpToItem(index);
        }

        return true;
    }

    /**
     * Same flow as startMediaUrl, but the granted callback plays the playlist through
     * StreamAuthListener.
     */
    public boolean startStream(final Context context, final PlaylistResponse playlistResponse) {
        if(currentState() == ApiState.DISPLAY && session != null) {
            session.stopDisplaying();
        }

        authorize(MiteNorManager.getInstance().getDeviceInfo(), new StreamAuthListener(this,context,playlistResponse));

        return true;
    }


    /**
     * Drops authorization first, then the player, then the session, then clears the listener
     * lists.
     */
    public void disconnectAll() {
        disconnectAuthorization();
        releasePlayer();
        releaseSession();
        clearListeners();
    }



    /**
     * Clearing the field is what lets the next requestAuthorization build a new AuthorizationApi.
     */
    public void disconnectAuthorization() {
        if(authorizationApi != null) {
            authorizationApi.disconnect();
            authorizationApi = null;
        }

    }

    /**
     * Tears down the session, authorization and display session of the previous device before
     * authorizing the new one.
     */
    public void connectDevice(DeviceInfo info) {

        autoConnect = false;
            releaseSession();
            disconnectAuthorization();
            releaseDisplaySession();
        // A Pigeon device connected while idle skips authorization here, and no device listener is
        // notified.
        if(currentState() != ApiState.IDLE || !(info instanceof PigeonDeviceInfo)){
            authorize(info, new AuthorizationListener(){
                @Override
                public void authorizationIsDenied(AuthorizationApi api, DeniedReason reason) {
                    // Listeners hear of the device change even when authorization is denied.
                    notifyDeviceListeners(info);
                }

                @Override
                public void authorizationIsGranted(AuthorizationApi api, int width, int height) {
                    ApiState state = currentState();
                    // If the new device cannot take H.264 streaming, the state below is resumed
                    // instead, for example [IDLE, STREAM, H264_STREAMING] resumes as STREAM.
                    if(!info.supportH264Streaming() && ApiState.H264_STREAMING == state){
                        state = previousState();
                    }
                    // The session is created first so that stopLiveCam and stopH264 find one to
                    // act on.
                    if(session == null)createSession();
                    switch(state){
                        case LIVECAM:
                            stopLiveCam();
                            notifyDeviceListeners(info);
                            break;
                        case DISPLAY:
                            notifyDeviceListeners(info);
                            break;
                        case STREAM:
                            restoreState();
                            notifyDeviceListeners(info);
                            break;
                        case H264_STREAMING:
                            stopH264();
                            notifyDeviceListeners(info);
                            break;
                        // IDLE notifies and falls through to default; CAPTURE reaches default
                        // directly and notifies no listener.
                        case IDLE:
                            notifyDeviceListeners(info);
                        default:
                            break;
                    }}
            });
        }
    }

    /**
     * Stops the player when playing or paused, then disconnects it and clears the field.
     */
    public void releasePlayer() {
        if(mediaPlayer != null) {
            if (this.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.disconnect();
            mediaPlayer = null;
        }
    }

    /**
     * Shuts the session down and clears it so the next grant or frame creates a new one.
     */
    public void releaseSession() {
        if(session != null) {
            session.shutdown();
            session = null;
        }

    }

    /**
     * Unregisters this, releases the session and drops the reference so getDisplaySession builds a
     * new one.
     */
    public void releaseDisplaySession(){
        if(displaySession != null){
            displaySession.removeListener(this);
            displaySession.release();
            displaySession = null;
        }
    }

    /**
     * Synchronizing makes the contains check and the add one step, so a listener is registered at
     * most once; the remove methods ignore listeners that are not registered.
     */
    public void addDeviceListener(DeviceInfoListener listener) {
        synchronized(deviceInfoListeners) {
            if(!deviceInfoListeners.contains(listener)) {
                deviceInfoListeners.add(listener);
            }

        }
    }

    public void removeDeviceListener(DeviceInfoListener listener) {
        synchronized(deviceInfoListeners) {
            if(deviceInfoListeners.contains(listener)) {
                deviceInfoListeners.remove(listener);
            }

        }
    }

    /**
     * Locks the copy-on-write list as well, so the duplicate check and the add happen together.
     */
    public void addDisplayListener(DisplayListener listener) {
        synchronized(displayListeners) {
            if(!displayListeners.contains(listener)) {
                displayListeners.add(listener);
            }

        }
    }

    public void removeDisplayListener(DisplayListener listener) {
        synchronized(displayListeners) {
            if(displayListeners.contains(listener)) {
                displayListeners.remove(listener);
            }

        }
    }

    /**
     * Empties four lists; displaySessionListeners keeps its entries.
     */
    public void clearListeners() {
        mediaListeners.clear();
        displayListeners.clear();
        pendingListeners.clear();
        deviceInfoListeners.clear();
    }

    public void addMediaListener(MediaPlayerStateListener listener) {
        synchronized(mediaListeners) {
            if(!mediaListeners.contains(listener)) {
                mediaListeners.add(listener);
            }

        }
    }

    public void removeMediaListener(MediaPlayerStateListener listener) {
        synchronized(mediaListeners) {
            if(mediaListeners.contains(listener)) {
                mediaListeners.remove(listener);
            }

        }
    }

    public void addDisplaySessionListener(DisplaySessionListener listener) {
        synchronized(displaySessionListeners) {
            if(!displaySessionListeners.contains(listener)) {
                displaySessionListeners.add(listener);
            }

        }
    }

    public void removeDisplaySessionListener(DisplaySessionListener listener) {
        synchronized(displaySessionListeners) {
            if(displaySessionListeners.contains(listener)) {
                displaySessionListeners.remove(listener);
            }

        }
    }

    /**
     * Player callbacks arrive here because the auth listeners connect the player with this
     * ApiManager as its state listener, and each one is passed on to media listeners in
     * registration order under the list lock.
     */
    @Override
    public void mediaPlayerDidStart(MediaPlayerApi api) {
        synchronized(mediaListeners) {
            Iterator<MediaPlayerStateListener> iterator = mediaListeners.iterator();

            while (iterator.hasNext()) {
                MediaPlayerStateListener listener = iterator.next();

                listener.mediaPlayerDidStart(api);
            }
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi api, Cause cause) {
        synchronized(mediaListeners) {
            // A copy: a listener may remove itself when the player stops.
            Iterator<MediaPlayerStateListener> iterator = new ArrayList<>(mediaListeners).iterator();

            while (iterator.hasNext()) {
                MediaPlayerStateListener listener = iterator.next();

                listener.mediaPlayerDidStop(api, cause);
            }
        }
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi api, int code, String reason) {
        synchronized(mediaListeners) {
            Iterator<MediaPlayerStateListener> iterator = mediaListeners.iterator();

            while (iterator.hasNext()) {
                MediaPlayerStateListener listener = iterator.next();

                listener.mediaPlayerDidFailed(api, code, reason);
            }
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi api, long elapsedTime) {
        synchronized(mediaListeners) {
            Iterator<MediaPlayerStateListener> iterator = mediaListeners.iterator();

            while (iterator.hasNext()) {
                MediaPlayerStateListener listener = iterator.next();

                listener.mediaPlayerTimeDidChange(api, elapsedTime);
            }
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {
        synchronized(mediaListeners) {
            Iterator<MediaPlayerStateListener> iterator = mediaListeners.iterator();

            while (iterator.hasNext()) {
                MediaPlayerStateListener listener = iterator.next();

                listener.mediaPlayerDurationIsReady(api, duration);
            }
        }

    }

    /**
     * Display events come from the DisplayController that createSession registered this with.
     */
    @Override
    public void roleDidChange(DisplayApi api, DisplayApi.Role newRole) {
        synchronized(this.displayListeners) {
            Iterator<DisplayApi.DisplayListener> iterator = this.displayListeners.iterator();

            while (iterator.hasNext()) {
                DisplayApi.DisplayListener listener = iterator.next();

                listener.roleDidChange(api, newRole);
            }
        }

    }

    @Override
    public void positionDidChange(DisplayApi api, int position, int duration) {
        synchronized(this.displayListeners) {
            Iterator<DisplayApi.DisplayListener> iterator = this.displayListeners.iterator();

            while (iterator.hasNext()) {
                DisplayApi.DisplayListener listener = iterator.next();

                listener.positionDidChange(api, position, duration);
            }
        }

    }

    /**
     * The stack is reset to [IDLE] before listeners run, so any listener that reads currentState
     * sees IDLE.
     */
    @Override
    public void remoteRequestToDisconnect(DisplayApi api) {
        resetStates();
        synchronized(displayListeners) {
            // The list's iterator reads a snapshot, so listeners may unregister during dispatch.
            Iterator<DisplayApi.DisplayListener> iterator = this.displayListeners.iterator();

            while (iterator.hasNext()) {
                DisplayApi.DisplayListener listener = iterator.next();

                listener.remoteRequestToDisconnect(api);
            }
        }

    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi api) {
        synchronized(displayListeners) {
            Iterator<DisplayApi.DisplayListener> iterator = this.displayListeners.iterator();

            while (iterator.hasNext()) {
                DisplayApi.DisplayListener listener = iterator.next();

                listener.remoteRequestToStopDisplaying(api);
            }
        }

    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi api, int numOfImages, int slideInterval) {
        synchronized(this.displayListeners) {
            Iterator<DisplayApi.DisplayListener> iterator = this.displayListeners.iterator();

            while (iterator.hasNext()) {
                DisplayApi.DisplayListener listener = iterator.next();

                listener.remoteRequestToStartDisplaying(api, numOfImages, slideInterval);
            }
        }

    }

    /**
     * Forwards to the listener stored by requestAuthorizationFor, and does nothing when none is
     * stored.
     */
    @Override
    public void authorizationIsDenied(AuthorizationApi source, DeniedReason reason) {
        if(authorizationListener != null) {
            authorizationListener.authorizationIsDenied(source, reason);
        }

    }

    @Override
    public void authorizationIsGranted(AuthorizationApi source, int availableWidth, int availableHeight) {
        if(authorizationListener != null) {
            authorizationListener.authorizationIsGranted(source, availableWidth, availableHeight);
        }

    }

    /**
     * True only while an AuthorizationApi is held; for devices that need no authorization this
     * stays false even after a grant.
     */
    public boolean isAuthorized(){
        return authorizationApi != null;
    }

    /**
     * Stores the listener for the forwarding callbacks above, then requests the given display
     * size.
     */
    public void requestAuthorizationFor(AuthorizationListener listener, int width, int height) {
        setAuthorizationListener(listener);
        requestAuthorization(MiteNorManager.getInstance().getDeviceInfo(), listener, width, height);
    }

    /**
     * Display-session events reach here through the listener registration in createDisplaySession
     * and go out to displaySessionListeners under its lock.
     */
    @Override
    public void onSessionUpdated(DisplaySession displaySession, DisplaySession.SessionInfo sessionInfo, DisplaySession.SessionOptions options) {
        synchronized(displaySessionListeners) {
            Iterator<DisplaySession.DisplaySessionListener> iterator = displaySessionListeners.iterator();

            while (iterator.hasNext()) {
                DisplaySession.DisplaySessionListener listener = iterator.next();

                listener.onSessionUpdated(displaySession, sessionInfo, options);
            }
        }
    }

    @Override
    public void onSessionStarted(DisplaySession displaySession) {
        synchronized(displaySessionListeners) {
            Iterator<DisplaySession.DisplaySessionListener> iterator = displaySessionListeners.iterator();

            while (iterator.hasNext()) {
                DisplaySession.DisplaySessionListener listener = iterator.next();

                listener.onSessionStarted(displaySession);
            }
        }
    }

    @Override
    public void onSessionInfoChanged(DisplaySession displaySession, DisplaySession.SessionInfo sessionInfo) {
        synchronized(displaySessionListeners) {
            Iterator<DisplaySession.DisplaySessionListener> iterator = displaySessionListeners.iterator();

            while (iterator.hasNext()) {
                DisplaySession.DisplaySessionListener listener = iterator.next();

                listener.onSessionInfoChanged(displaySession, sessionInfo);
            }
        }
    }

    @Override
    public void onSessionStopped(DisplaySession displaySession) {
        synchronized(displaySessionListeners) {
            Iterator<DisplaySession.DisplaySessionListener> iterator = displaySessionListeners.iterator();

            while (iterator.hasNext()) {
                DisplaySession.DisplaySessionListener listener = iterator.next();

                listener.onSessionStopped(displaySession);
            }
        }
    }



    @Override
    public void onSessionError(DisplaySession displaySession, Exception e) {
        synchronized(displaySessionListeners) {
            Iterator<DisplaySession.DisplaySessionListener> iterator = displaySessionListeners.iterator();

            while (iterator.hasNext()) {
                DisplaySession.DisplaySessionListener listener = iterator.next();

                listener.onSessionError(displaySession, e);
            }
        }
    }

    /**
     * Notified by connectDevice once the new device is authorized or denied.
     */
    public interface DeviceInfoListener {
        void onDeviceChanged(DeviceInfo deviceInfo);
    }


}
