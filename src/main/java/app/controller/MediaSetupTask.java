/*
 * Runs the pending subtitle upload on a pool thread, then calls startMediaPlayback from
 * onPostExecute so play follows the upload. The pending stream and path are cleared only after the
 * upload returns; if it throws, both stay set and playback still starts.
 */
package app.controller;

import android.os.AsyncTask;

class MediaSetupTask extends AsyncTask<Void, Void, Void> {
    final MediaAuthListener mediaAuthListener;

    MediaSetupTask(MediaAuthListener mediaAuthListener) {
        this.mediaAuthListener = mediaAuthListener;
    }

    protected Void prepareMediaInBackground(Void... voids) {
        try {
            mediaAuthListener.apiManager.mediaPlayer.uploadSubtitle(mediaAuthListener.apiManager.pendingStream, mediaAuthListener.apiManager.pendingPath);
            mediaAuthListener.apiManager.pendingStream = null;
            mediaAuthListener.apiManager.pendingPath = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    protected void onMediaPrepared(Void data) {
        mediaAuthListener.startMediaPlayback();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return prepareMediaInBackground(voids);
    }

    @Override
    protected void onPostExecute(Void data) {
        onMediaPrepared(data);
    }

}
