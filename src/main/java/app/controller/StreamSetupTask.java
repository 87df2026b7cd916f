/*
 * Uploads the pending subtitle stream on a pool thread, then calls startStreaming from
 * onPostExecute so the playlist starts after the upload. Pending stream and path are cleared only
 * when the upload returns normally; on an exception they stay set and streaming still starts.
 */
package app.controller;

import android.os.AsyncTask;

class StreamSetupTask extends AsyncTask<Void, Void, Void> {
    final StreamAuthListener streamAuthListener;

    StreamSetupTask(StreamAuthListener streamAuthListener) {
        this.streamAuthListener = streamAuthListener;
    }

    protected Void sendStreamInBackground(Void... voids) {
        try {
            streamAuthListener.apiManager.mediaPlayer.uploadSubtitle(streamAuthListener.apiManager.pendingStream, streamAuthListener.apiManager.pendingPath);
            streamAuthListener.apiManager.pendingStream = null;
            streamAuthListener.apiManager.pendingPath = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    protected void onStreamSetupDone(Void data) {
        streamAuthListener.startStreaming();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return sendStreamInBackground(voids);
    }

    @Override
    protected void onPostExecute(Void data) {
        onStreamSetupDone(data);
    }
}
