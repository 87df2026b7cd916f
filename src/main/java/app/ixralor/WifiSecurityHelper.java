package app.ixralor;

import android.net.wifi.ScanResult;

/**
 * Names a network's security in the words a receiver reports for the types it supports.
 */
public abstract class WifiSecurityHelper {
    /**
     * WPA2 is checked before WPA, because mixed-mode access points list both.
     */
    public static String getSecurityType(ScanResult result) {
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        if (capabilities.contains("WPA2") || capabilities.contains("RSN")) {
            return "WPA2";
        } else if (capabilities.contains("WPA")) {
            return "WPA";
        } else if (capabilities.contains("WEP")) {
            return "WEP";
        }
        return "OPEN";
    }

    /**
     * The type sent with add_network, in the same words.
     */
    public static String getAuthType(ScanResult result) {
        return getSecurityType(result);
    }
}
