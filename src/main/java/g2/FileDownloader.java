/*
 * Downloads a URL's body as a string on a background thread and passes it to a listener on the
 * main thread. download stores the listener and starts the task on a shared executor.
 * doInBackground delegates to downloadInBackground, and onPostExecute forwards the result through
 * notifyResult. As AsyncTask enforces, each instance can be executed only once.
 */
package g2;

import android.os.AsyncTask;
import android.util.Log;

import http.HttpRequestHelper;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileDownloader extends AsyncTask<Void, Integer, String> {
    /**
     * Shared by every instance; its single thread makes all downloads run one after another.
     */
    private static Executor executor = Executors.newFixedThreadPool(1);
    private DownloadListener listener;
    private String url;

    public interface DownloadListener {
        void onDownloaded(String content);
    }

    public FileDownloader(String url) {
        this.url = url;
    }

    protected String downloadInBackground(Void... params) {
        try {
            HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
            HashMap<String, String> request = new HashMap<>();
            request.put("url", this.url);
            request.put("method", "GET");
            // Any failure during the request is logged and delivered to the listener as null
            // content.
            return httpRequestHelper.request(request).getBody();
        } catch (Exception e) {
            Log.e("FileDownloader", "Failed to get image from url: " + this.url + " with error: " + e.getMessage());
            return null;
        }
    }

    public void download(DownloadListener downloadListener) {
        // A null url means the task never runs and the listener is never called.
        if (this.url != null) {
            this.listener = downloadListener;
            executeOnExecutor(executor, new Void[0]);
        }
    }

    protected void notifyResult(String content) {
        super.onPostExecute(content);
        DownloadListener downloadListener = this.listener;
        if (downloadListener != null) {
            downloadListener.onDownloaded(content);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return downloadInBackground(params);
    }

    @Override
    protected void onPostExecute(String content) {
        notifyResult(content);
    }
}
