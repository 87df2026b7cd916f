package auth;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The pairing info posted to the cloud when a receiver is connected.
 */
public class PairingInfo {
    private final Map<String, String> pairingInfo = new LinkedHashMap<>();

    public PairingInfo(Context context, DeviceInfo deviceInfo) {
        pairingInfo.put("app_id", context.getPackageName());
        pairingInfo.put("device_id", deviceInfo.getParameter("deviceid"));
        pairingInfo.put("device_name", deviceInfo.getName());
    }

    public Object getPairingInfo() {
        return pairingInfo;
    }
}
