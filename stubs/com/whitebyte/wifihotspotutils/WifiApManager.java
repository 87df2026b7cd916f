// Stand-in for the small outside helper "WifiApManager" (no registry here serves it): reads and
// sets the phone's own Wi-Fi hotspot through WifiManager's hidden AP calls, which exist before
// Android 8 only. A call the platform lacks or refuses gives null / false.
package com.whitebyte.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiApManager {
    private final WifiManager wifiManager;

    public WifiApManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiConfiguration getWifiApConfiguration() {
        try {
            return (WifiConfiguration) WifiManager.class.getMethod("getWifiApConfiguration").invoke(wifiManager);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e("WifiApManager", "getWifiApConfiguration: " + e);
            return null;
        }
    }

    /** Turns the hotspot on with the given configuration (or off); Wi-Fi goes off while it is on. */
    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            if (enabled) {
                wifiManager.setWifiEnabled(false);
            }
            return (Boolean) WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                    .invoke(wifiManager, config, enabled);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e("WifiApManager", "setWifiApEnabled: " + e);
            return false;
        }
    }
}
