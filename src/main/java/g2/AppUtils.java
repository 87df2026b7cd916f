/*
 * Collects static helpers that read app, OS and locale facts, and that describe a discovered
 * receiver device for JSON payloads. getDeviceJson drives the device path. It reads the id from
 * the "deviceid" parameter through getDeviceId, hashes it in getDeviceChecksum, picks a display
 * name in getDeviceName and maps the runtime class of the info object to a type string in
 * getDeviceType. The remaining methods each read resources, package info or the default Locale on
 * their own and share no state.
 */
package g2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lorsato.miraapp.R;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import s0.PigeonDeviceTypeResolver;

public abstract class AppUtils {
    public static String getAppPackage(Context context) {
        return context.getPackageName();
    }

    public static String getPlatformName() {
        return "android";
    }

    /**
     * Looks up this app's own package info. If the package manager cannot find it, the failure is
     * logged and null is returned instead of throwing.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("AppUtils", "Failed to get app version");
            return null;
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // Lowercase hex MD5 of the device id followed by "\tbind"
    public static String getDeviceChecksum(DeviceInfo deviceInfo) {
        String deviceId = getDeviceId(deviceInfo);
        String checksum = null;
        // A null or empty id skips hashing, logs an error and leaves the result null, so
        // getDeviceJson ends up with no checksum.
        if (deviceId != null && getDeviceId(deviceInfo).length() > 0) {
            String text = getDeviceId(deviceInfo) + "\t" + "bind";
            MessageDigest messageDigest = null;
            try {
                messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.reset();
                messageDigest.update(text.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // messageDigest is null only when the MD5 lookup failed, and in that case the checksum
            // stays null.
            if (messageDigest != null) {
                byte[] digest = messageDigest.digest();
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    // Masking with 255 keeps negative bytes from sign-extending, and a single hex
                    // digit gets a leading zero. For example, byte 0x0A becomes "0a" and byte -1
                    // becomes "ff", so a 16-byte digest always gives 32 characters.
                    if (Integer.toHexString(digest[i] & 255).length() == 1) {
                        stringBuffer.append("0");
                        stringBuffer.append(Integer.toHexString(digest[i] & 255));
                    } else {
                        stringBuffer.append(Integer.toHexString(digest[i] & 255));
                    }
                }
                checksum = stringBuffer.toString();
            }
        } else {
            Log.e("AppUtils", "Get Checksum Error! Cannot get device id!!");
        }
        return checksum;
    }

    public static String getDeviceId(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return null;
        }
        return deviceInfo.getParameter("deviceid");
    }

    /**
     * A null info gives an empty object. Otherwise the object holds id, type, name and checksum,
     * but a null value removes its key, because org.json's put drops a name whose value is null.
     */
    public static JSONObject getDeviceJson(DeviceInfo deviceInfo) throws JSONException {
        JSONObject json = new JSONObject();
        if (deviceInfo != null) {
            String deviceId = getDeviceId(deviceInfo);
            String deviceChecksum = getDeviceChecksum(deviceInfo);
            String deviceName = getDeviceName(deviceInfo);
            String deviceType = getDeviceType(deviceInfo);
            json.put("id", deviceId);
            json.put("type", deviceType);
            json.put("name", deviceName);
            json.put("checksum", deviceChecksum);
        }
        return json;
    }

    public static String getDeviceToken() {
        Log.e("AppUtils", "getDeviceToken Not implemented yet!");
        return null;
    }

    /**
     * instanceof is false for null, so a null info falls through to "unknown". Info of the first
     * checked class gets its type from a separate resolver, and each other listed class maps to
     * one fixed string.
     */
    public static String getDeviceType(DeviceInfo deviceInfo) {
        if (deviceInfo instanceof PigeonDeviceInfo) {
            return PigeonDeviceTypeResolver.getDeviceType((PigeonDeviceInfo) deviceInfo);
        }
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            return "airplay";
        }
        if (deviceInfo instanceof AndroidRxInfo) {
            return "ezscreen";
        }
        if (deviceInfo instanceof GoogleCastDeviceInfo) {
            return "chromecast";
        }
        return "unknown";
    }

    public static String getDeviceName(DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            // The info's own name is preferred, with the "name" parameter as the fallback. A null
            // info gives an empty string rather than null.
            return deviceInfo.getName() != null ? deviceInfo.getName() : deviceInfo.getParameter("name");
        }
        return "";
    }

    public static String getLocaleString() {
        return Locale.getDefault().toString();
    }

    public static String getCountryCode() {
        // Returns the default locale's country, and "US" only when getCountry yields null.
        return Locale.getDefault().getCountry() != null ? Locale.getDefault().getCountry() : "US";
    }

    public static String getPreferredStorage(Context context) {
        // Both values come from app string resources, so they can differ per resource
        // configuration such as locale.
        return context.getResources().getString(R.string.preferred_storage);
    }

    public static String getProtocolVersion(Context context) {
        return context.getResources().getString(R.string.protocol_version);
    }

    public static boolean isChinaLocale(Context context) {
        // Matches "CN" in any letter case against the default locale's country, so a locale with
        // no country gives false.
        return Locale.getDefault().getCountry().equalsIgnoreCase("CN");
    }
}
