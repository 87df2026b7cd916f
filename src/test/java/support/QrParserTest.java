/*
 * Feeds WIFI-style QR text to QrParser, then reads the fields back through QrResultUtils and tests
 * which codes isValid accepts.
 */
package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class QrParserTest {
    @Test
    public void readsEscapedFieldsInAnyOrder() {
        // In the scanned text the password is a\:b\\c, so undoing the escapes gives a:b\c. The
        // fields also come out of order (N, P, S, T).
        Map<String, String> map = QrParser.parseQrContent("WIFI:N:Den\\;TV;P:a\\:b\\\\c;S:My\\,Net;T:WPA;;");
        assertEquals("My,Net", QrResultUtils.getSsidForSuggestion(map));
        // getSsid adds surrounding quotes and getSsidForSuggestion does not.
        assertEquals("\"My,Net\"", QrResultUtils.getSsid(map));
        assertEquals("a:b\\c", QrResultUtils.getPassphrase(map));
        assertEquals("Den;TV", QrResultUtils.getDeviceName(map));
        assertTrue(QrParser.isValid(map));
    }

    @Test
    public void acceptsOnlyCodesNamingNetworkAndReceiver() {
        // A URL is rejected even though it carries S and N fields.
        assertFalse(QrParser.isValid(QrParser.parseQrContent("https://example.com/S:x;N:y;")));
        // This code has no N field.
        assertFalse(QrParser.isValid(QrParser.parseQrContent("WIFI:S:Router;P:x;;")));
        // This code has an empty S value.
        assertFalse(QrParser.isValid(QrParser.parseQrContent("WIFI:S:;N:TV;;")));
    }
}
