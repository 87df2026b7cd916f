/*
 * Provides AES helpers over the platform Cipher, with Base64 used at the string boundary. The
 * string entry points turn the password and text into UTF-8 bytes and dispatch on the exact
 * transformation name to an ECB or CBC routine. CBC chosen by name uses a fixed IV of sixteen zero
 * bytes, while decryptAesCbc and encryptAesCbc take the IV from the caller. Every routine returns
 * null instead of throwing on cipher failure, so callers must check for null.
 */
package app.util;

import android.util.Base64;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherUtil {
    /**
     * Sixteen bytes matches the AES block size, which Cipher.init requires of a CBC IV.
     */
    private static final byte[] zeroIv = {0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The password bytes are used directly as the AES key, so their UTF-8 length must be 16, 24 or
     * 32. A 16-character ASCII password gives AES-128, while a 10-character one fails in
     * Cipher.init and yields null. The source must be Base64 text, and the plaintext is decoded
     * with the platform default charset.
     */
    public static String decryptString(String source, String password, String cryptoAlgorithm) {
        try {
            byte[] plain = decrypt(password.getBytes("UTF-8"), source.getBytes("UTF-8"), cryptoAlgorithm);
            return plain != null ? new String(plain) : null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only these two exact transformation names are recognised; any other name, including one in
     * different letter case, returns null.
     */
    public static byte[] decrypt(byte[] key, byte[] data, String cryptoAlgorithm) {
        if (cryptoAlgorithm.equals("AES/ECB/PKCS5Padding")) {
            return decryptAesEcbBase64(key, data);
        } else if(cryptoAlgorithm.equals("AES/CBC/PKCS5Padding")) {
            return decryptAesCbcBase64(key, data);
        } else {
            return null;
        }
    }


    /**
     * Malformed Base64, a wrong key or bad padding all end in null.
     */
    private static byte[] decryptAesCbcBase64(byte[] key, byte[] data) {
            try {
                byte[] enc = Base64.decode(data, Base64.DEFAULT);
                AlgorithmParameterSpec iv = new IvParameterSpec(zeroIv);
                SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                return cipher.doFinal(enc);
            } catch (Exception e) {
                return null;
            }
    }

    /**
     * isBase64 decides whether the data is Base64-decoded first. On failure the trace goes to
     * Logger.logVerbose, whose body is empty, so nothing is output.
     */
    public static byte[] decryptAesCbc(byte[] key, byte[] data, byte[] iv, boolean isBase64) {
        try {
            byte[] enc = isBase64 ? Base64.decode(data, Base64.DEFAULT) : data;
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            return cipher.doFinal(enc);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Logger.logVerbose("CipherUtil", e.getLocalizedMessage() + "\n" +sw.toString());
            return null;
        }
    }

    /**
     * ECB takes no IV; each 16-byte block is decrypted on its own.
     */
    private static byte[] decryptAesEcbBase64(byte[]key, byte[] data) {
        try {
            byte[] enc = Base64.decode(data, Base64.DEFAULT);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(enc);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * NO_WRAP keeps the output on one line, and decryptString's DEFAULT decoding reads it back.
     * For example, a 5-byte source pads to 16 bytes of ciphertext, which encodes to 24 characters.
     */
    public static String encryptToBase64String (String source, String password, String cryptoAlgorithm) {
        try {
            byte[] buffer = encrypt(password.getBytes("UTF-8"), source.getBytes("UTF-8"), cryptoAlgorithm);
            return buffer != null ? Base64.encodeToString(buffer, Base64.NO_WRAP) : null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mirrors decrypt but returns raw ciphertext bytes rather than Base64.
     */
    public static byte[] encrypt(byte[] key, byte[] data, String cryptoAlgorithm) {
        if (cryptoAlgorithm.equals("AES/ECB/PKCS5Padding")) {
            return encryptAesEcb(key, data);
        } else if(cryptoAlgorithm.equals("AES/CBC/PKCS5Padding")) {
            return encryptAesCbcFixedIv(key, data);
        } else {
            return null;
        }
    }


    /**
     * Uses the same fixed IV as decryptAesCbcBase64, so the name-dispatched CBC encrypt and
     * decrypt round-trip with the same key.
     */
    private static byte[] encryptAesCbcFixedIv(byte[] key, byte[] data) {
        try {
            AlgorithmParameterSpec iv = new IvParameterSpec(zeroIv);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * The caller's IV must be 16 bytes; any other length makes init throw, and the method returns
     * null.
     */
    public static byte[] encryptAesCbc(byte[]key, byte[] data, byte[] iv) {
        try {
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PKCS5 padding always adds at least one byte, so a 16-byte input gives 32 bytes of output.
     */
    private static byte[] encryptAesEcb(byte[]key, byte[] data) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
