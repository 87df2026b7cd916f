/*
 * Checks that CipherUtil turns a string into Base64 ciphertext and back under both AES ECB and CBC
 * with the same 16-character key, and that failures come back as null rather than as exceptions.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest {
    @Test
    public void encryptsAndDecryptsBack() {
        String key = "0123456789abcdef";
        for (String algorithm : new String[]{"AES/ECB/PKCS5Padding", "AES/CBC/PKCS5Padding"}) {
            String sealed = CipherUtil.encryptToBase64String("secret text", key, algorithm);
            assertNotEquals("secret text", sealed);
            assertEquals("secret text", CipherUtil.decryptString(sealed, key, algorithm));
        }
    }

    @Test
    public void aFailedEncryptionOrDecryptionGivesNull() {
        String sealed = CipherUtil.encryptToBase64String("secret text", "0123456789abcdef", "AES/ECB/PKCS5Padding");
        // Text sealed under ECB is opened with a GCM transformation, so decryption fails and the
        // test expects null.
        assertNull(CipherUtil.decryptString(sealed, "0123456789abcdef", "AES/GCM/NoPadding"));
        // A five-character key makes encryption fail, which is also reported as null.
        assertNull(CipherUtil.encryptToBase64String("secret text", "short", "AES/ECB/PKCS5Padding"));
    }
}
