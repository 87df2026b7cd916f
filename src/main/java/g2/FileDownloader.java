package g2;

import android.os.AsyncTask;
import android.util.Log;

import http.HttpRequestHelper;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileDownloader extends AsyncTask<Void, Integer, String> {
    private static Executor executor = Executors.newFixedThreadPool(1);
    private DownloadListener listener;
    private String url;

    public interface DownloadListener {
        void onDownloaded(String str);
    }

    public FileDownloader(String str) {
        this.url = str;
    }

    protected String downloadInBackground(Void... voidArr) {
        try {
            HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
            HashMap hashMap = new HashMap();
            hashMap.put("url", this.url);
            hashMap.put("method", "GET");
            return httpRequestHelper.request(hashMap).getBody();
        } catch (Exception e) {
            Log.e("FileDownloader", "Failed to get image from url: " + this.url + " with error: " + e.getMessage());
            return null;
        }
    }

    public void download(DownloadListener downloadListener) {
        if (this.url != null) {
            this.listener = downloadListener;
            executeOnExecutor(executor, new Void[0]);
        }
    }

    protected void notifyResult(String str) {
        super.onPostExecute(str);
        DownloadListener downloadListener = this.listener;
        if (downloadListener != null) {
            downloadListener.onDownloaded(str);
        }
    }

    @Override
    protected String doInBackground(Void... voidArr) {
        return downloadInBackground(voidArr);
    }

    @Override
    protected void onPostExecute(String str) {
        notifyResult(str);
    }
}
