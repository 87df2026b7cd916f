/*
 * Turns events sent by the page's JavaScript into ad requests on the hosting activity. logEvent
 * parses the JSON payload and walks each key; a string value of "interstitial" or "reward" asks
 * the activity to show the matching ad, and other values are only passed to logMessage. The
 * constructor's context must be the WebView activity, because it is cast to that type.
 */
package com.alsara.h5plugin;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Adapter{
    public Context context;
    public Adapter(Context context) {
        this.context = context;
    }
    private void logMessage(String logMessage) {
    }

    /**
     * Page script calls this; a malformed JSON string ends in the catch below, so no ad is shown.
     */
    @JavascriptInterface
    public void logEvent(String eventNameParam, String jsonStringParams) {
        logMessage("sf logEvent:" + jsonStringParams);
        String eventValue = "null";
        try {
            JSONObject jsonObj = new JSONObject(jsonStringParams);
            Iterator keys = jsonObj.keys();
            while(keys.hasNext() ) {
                String key = (String)keys.next();
                logMessage("sf key:" + key);
                Object value = jsonObj.get(key);
                // A non-string value leaves eventValue at the last string seen, so the log line
                // below may repeat it.
                if (value instanceof String) {
                    eventValue = (String) value;
                    if (eventValue.equals("interstitial")) {
                        ((WebView) context).requestInterstitial();
                    }
                    if (eventValue.equals("reward")) {
                        ((WebView) context).requestRewardedVideo();
                    }
                }

                logMessage("sf json string: " + key + "=>" + eventValue);
            }
        } catch (JSONException e) {
            Log.w("AnalyticsWebInterface", "Failed to parse JSON", e);
        }
    }

    @JavascriptInterface
    public void setUserProperty(String eventNameParam, String jsonStringParams) {
        logMessage("setUserProperty:" + eventNameParam);
    }
}
