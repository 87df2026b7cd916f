/*
 * Bundles AES encryption helpers with small package-manager and URL utilities. encryptAesBase64
 * encodes the text and key as UTF-8, then runs encryptAesEcb, which routes through encryptAes to
 * the ECB worker, and Base64-encodes the result. encryptAes picks a worker by exact transformation
 * string. Both workers swallow every exception and return null, so a key whose length AES rejects
 * (it needs 16, 24 or 32 bytes) yields null instead of throwing.
 */
package g2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {
    /**
     * IV shared by every CBC call. Its 16-byte length matches the AES block size, which CBC with
     * IvParameterSpec requires.
     */
    private static final byte[] zeroIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String encryptAesBase64(String text, String key) {
        try {
            byte[] encrypted = encryptAesEcb(key.getBytes("UTF-8"), text.getBytes("UTF-8"));
            // Base64.DEFAULT wraps lines at 76 characters and appends a newline, so callers that
            // compare or embed this string must allow for them.
            return encrypted != null ? Base64.encodeToString(encrypted, Base64.DEFAULT) : null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encryptAesEcb(byte[] key, byte[] data) {
        return encryptAes(key, data, "AES/ECB/PKCS5Padding");
    }

    public static byte[] encryptAes(byte[] key, byte[] data, String transformation) {
        // Any other transformation string, including one that differs only in letter case, returns
        // null.
        return transformation.equals("AES/ECB/PKCS5Padding") ? encryptAesEcbRaw(key, data) : transformation.equals("AES/CBC/PKCS5Padding") ? encryptAesCbc(key, data) : null;
    }

    private static byte[] encryptAesCbc(byte[] key, byte[] data) {
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(zeroIv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            return cipher.doFinal(data);
        } catch (Exception unused) {
            return null;
        }
    }

    private static byte[] encryptAesEcbRaw(byte[] key, byte[] data) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // PKCS5 padding always adds 1 to 16 bytes. For example, 5 bytes of data give one
            // 16-byte block, and 16 bytes give 32.
            return cipher.doFinal(data);
        } catch (Exception unused) {
            return null;
        }
    }

    public static String urlDecode(String text) {
        try {
            // URLDecoder also turns '+' into a space. A malformed percent escape throws
            // IllegalArgumentException, which is not caught here.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static List getInstalledApplications(PackageManager packageManager) {
        return packageManager.getInstalledApplications(0);
    }

    public static void launchApp(Context context, String packageName) {
        // The launch intent is null when the package is missing or has no launcher activity, and
        // in that case nothing starts.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }
}
