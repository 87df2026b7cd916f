package app.util;

import android.os.AsyncTask;
import android.util.Log;

import http.HttpRequestHelper;

import java.util.HashMap;

/**
 * Sends a GET to the url it is executed with, off the main thread, and hands the body to its
 * callback on the main thread. No body (a failed request or an empty answer) is a failure.
 */
public class SendRequestTask extends AsyncTask<String, Void, String> {
    private SendRequestCallback callback;

    public interface SendRequestCallback {
        void onSuccess(String body);

        void onFailure();
    }

    public void setCallback(SendRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", urls[0]);
            params.put("method", "GET");
            return new HttpRequestHelper().request(params).getBody();
        } catch (Exception e) {
            Log.e("SendRequestTask", "Request failed: " + urls[0] + " " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        if (callback == null) {
            return;
        }
        if (body != null) {
            callback.onSuccess(body);
        } else {
            callback.onFailure();
        }
    }
}
