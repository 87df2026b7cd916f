/*
 * Holds the arguments of one startMediaUrl request until authorization is granted, then makes sure
 * ApiManager has a session and a media player connected to MiteNorManager's current device before
 * playing. If a pending subtitle stream is set, MediaSetupTask uploads it off the main thread and
 * starts playback afterward; otherwise playback starts at once. A denial drops the held
 * authorization so the next request builds a new one.
 */
package app.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.teltetix.androidkit.mitenor.AuthorizationApi;

class MediaAuthListener implements AuthorizationApi.AuthorizationListener{
    final ApiManager apiManager;
    final String url;
    final String mimeType;
    final long startTime;
    final String title;
    final Context context;

    MediaAuthListener(ApiManager apiManager, String url, String mimeType, long startTime, String title,Context context) {
        this.apiManager = apiManager;
        this.url = url;
        this.mimeType = mimeType;
        this.startTime = startTime;
        this.title = title;
        this.context = context;
    }

    @Override
    public void authorizationIsDenied(AuthorizationApi source, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
        apiManager.disconnectAuthorization();
    }

    @Override
    public void authorizationIsGranted(AuthorizationApi source, int availableWidth, int availableHeight) {
        if(apiManager.session == null) {
            apiManager.createSession();
        }

        // An existing player is reused; a new one reports its state to apiManager, which fans out
        // to media listeners.
        if(apiManager.mediaPlayer == null) {
            apiManager.mediaPlayer = new app.controller.MediaPlayerController();
            apiManager.mediaPlayer.connect(MiteNorManager.getInstance().getDeviceInfo(), apiManager, new MediaConnectionFailureHandler(this));
        }

        if(apiManager.pendingStream != null) {
            new MediaSetupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            startMediaPlayback();
        }

    }


    /**
     * Pushes STREAM and records the request as pendingMedia before play, so restoreState can
     * replay it; an exception from play is printed while the state stays STREAM.
     */
    final void startMediaPlayback() {
        try {
            apiManager.pushState(ApiManager.ApiState.STREAM);
            apiManager.pendingMedia = null;
            apiManager.pendingMedia = apiManager.new MediaRequest(url,mimeType,startTime,title);
            apiManager.mediaPlayer.play(context, url, mimeType, startTime, title);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
