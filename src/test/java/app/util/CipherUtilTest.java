package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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
}
