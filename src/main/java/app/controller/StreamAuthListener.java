/*
 * Holds one startStream request until authorization is granted, then makes sure ApiManager has a
 * session and a connected media player before playing the playlist. A pending subtitle stream is
 * first uploaded by StreamSetupTask off the main thread; otherwise streaming starts at once. A
 * denial drops the held authorization.
 */
package app.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApi.AuthorizationListener;

import playlist.PlaylistResponse;

class StreamAuthListener implements AuthorizationListener{

    final ApiManager apiManager;
    final Context context;
    final PlaylistResponse playlistResponse;

    StreamAuthListener(ApiManager apiManager, Context context, PlaylistResponse playlistResponse) {
        this.apiManager = apiManager;
        this.context = context;
        this.playlistResponse = playlistResponse;
    }

    @Override
    public void authorizationIsDenied(AuthorizationApi source, DeniedReason reason) {
        apiManager.disconnectAuthorization();
    }

    @Override
    public void authorizationIsGranted(AuthorizationApi source, int availableWidth, int availableHeight) {
        if(apiManager.session == null) {
            apiManager.createSession();
        }

        // An existing player is reused; a new one reports its state back to apiManager.
        if(apiManager.mediaPlayer == null) {
            apiManager.mediaPlayer = new app.controller.MediaPlayerController();
            apiManager.mediaPlayer.connect(MiteNorManager.getInstance().getDeviceInfo(), apiManager, new StreamConnectionFailureHandler(this));
        }

        if(apiManager.pendingStream != null) {
            new StreamSetupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            startStreaming();
        }

    }


    /**
     * pendingSource is saved only after playPlaylist returns, so a playlist that throws is not
     * replayed by restoreState, though STREAM has already been pushed.
     */
    final void startStreaming() {
                try {
                    apiManager.pushState(ApiManager.ApiState.STREAM);
                    apiManager.mediaPlayer.playPlaylist(context, playlistResponse);
                    apiManager.pendingSource = playlistResponse;
                }catch(Exception ex){
                    ex.printStackTrace();
                }
    }
}
