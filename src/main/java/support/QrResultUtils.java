package support;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Values of a parsed receiver code and of the phone's Wi-Fi. SSIDs and passwords come quoted, as
 * WifiConfiguration and WifiInfo hold them; the suggestion getters give them bare.
 */
public final class QrResultUtils {
    public static File getTempFile(Context context) {
        return new File(context.getCacheDir(), "qr_vendor_info");
    }

    /**
     * The quoted SSID of the network the phone is on, or null when it is on none.
     */
    public static String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return null;
        }
        return info.getSSID();
    }

    public static String getSsid(Map<String, String> map) {
        return "\"" + getSsidForSuggestion(map) + "\"";
    }

    public static String getPassword(Map<String, String> map) {
        return "\"" + getPassphrase(map) + "\"";
    }

    public static String getSsidForSuggestion(Map<String, String> map) {
        return map.get(QrParser.KEY_SSID);
    }

    public static String getPassphrase(Map<String, String> map) {
        return map.get(QrParser.KEY_PASSWORD);
    }

    public static String getDeviceName(Map<String, String> map) {
        return map.get(QrParser.KEY_NAME);
    }

    public static String buildVendorQuery(Map<String, String> map) {
        return getDeviceName(map);
    }

    /**
     * The id of a saved network with this quoted SSID, or -1.
     */
    public static int findNetworkId(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                if (ssid.equals(network.SSID)) {
                    return network.networkId;
                }
            }
        }
        return -1;
    }
}
