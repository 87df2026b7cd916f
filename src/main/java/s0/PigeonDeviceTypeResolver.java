package s0;

import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

/**
 * The model type a Pigeon receiver announces (its "type" property).
 */
public class PigeonDeviceTypeResolver {
    public static String getDeviceType(PigeonDeviceInfo deviceInfo) {
        return deviceInfo.getParameter("type");
    }
}
