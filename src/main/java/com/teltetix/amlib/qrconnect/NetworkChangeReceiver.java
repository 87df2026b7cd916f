package com.teltetix.amlib.qrconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Handler;
import android.os.Looper;

/**
 * Tells the listener when the phone joins a Wi-Fi network (with its quoted SSID), when a network
 * suggestion is used, or when the time given to startTimeout has passed; a listener that is
 * cleared on success hears no timeout.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public interface Listener {
        void onSuggestionConnected(WifiNetworkSuggestion suggestion);

        void onTimeout();

        void onSuccess(String ssid);
    }

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTimeout();
            }
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startTimeout(int millis) {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, millis);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION.equals(intent.getAction())) {
            WifiNetworkSuggestion suggestion = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_SUGGESTION);
            if (listener != null && suggestion != null) {
                listener.onSuggestionConnected(suggestion);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (listener == null || networkInfo == null || !networkInfo.isConnected()) {
                return;
            }
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            if (wifiInfo == null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiInfo = wifiManager.getConnectionInfo();
            }
            listener.onSuccess(wifiInfo.getSSID());
        }
    }
}
