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
    private static final byte[] zeroIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String encryptAesBase64(String str, String str2) {
        String str3;
        try {
            byte[] encrypted = encryptAesEcb(str2.getBytes("UTF-8"), str.getBytes("UTF-8"));
            str3 = encrypted != null ? Base64.encodeToString(encrypted, 0) : null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            str3 = null;
        }
        return str3;
    }

    public static byte[] encryptAesEcb(byte[] bArr, byte[] bArr2) {
        return encryptAes(bArr, bArr2, "AES/ECB/PKCS5Padding");
    }

    public static byte[] encryptAes(byte[] bArr, byte[] bArr2, String str) {
        return str.equals("AES/ECB/PKCS5Padding") ? encryptAesEcbRaw(bArr, bArr2) : str.equals("AES/CBC/PKCS5Padding") ? encryptAesCbc(bArr, bArr2) : null;
    }

    private static byte[] encryptAesCbc(byte[] bArr, byte[] bArr2) {
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(zeroIv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(bArr, "AES");
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            instance.init(1, secretKeySpec, ivParameterSpec);
            return instance.doFinal(bArr2);
        } catch (Exception unused) {
            return null;
        }
    }

    private static byte[] encryptAesEcbRaw(byte[] bArr, byte[] bArr2) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(bArr, "AES");
            Cipher instance = Cipher.getInstance("AES/ECB/PKCS5Padding");
            instance.init(1, secretKeySpec);
            return instance.doFinal(bArr2);
        } catch (Exception unused) {
            return null;
        }
    }

    public static String urlDecode(String str) {
        String str2;
        try {
            str2 = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            str2 = "";
        }
        return str2;
    }

    public static String getVersionName(Context context) {
        String str;
        try {
            str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }

    public static List getInstalledApplications(PackageManager packageManager) {
        return packageManager.getInstalledApplications(0);
    }

    public static void launchApp(Context context, String str) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(str);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }
}
