package support;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a receiver's QR code: Wi-Fi network text "WIFI:T:WPA;S:ssid;P:password;N:name;;" with
 * '\' escaping the special characters ';', ',', ':' and '\'. Keys map to their values.
 */
public final class QrParser {
    public static final String KEY_TYPE = "T";
    public static final String KEY_SSID = "S";
    public static final String KEY_PASSWORD = "P";
    public static final String KEY_NAME = "N";

    /**
     * Null for text that is not a Wi-Fi network code.
     */
    public static Map<String, String> parseQrContent(String text) {
        if (text == null || !text.startsWith("WIFI:")) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        StringBuilder field = new StringBuilder();
        String key = null;
        for (int i = 5; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                field.append(text.charAt(++i));
            } else if (c == ':' && key == null) {
                key = field.toString();
                field.setLength(0);
            } else if (c == ';') {
                if (key != null) {
                    map.put(key, field.toString());
                }
                key = null;
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        return map;
    }

    /**
     * A receiver's code names both its network and itself.
     */
    public static boolean isValid(Map<String, String> map) {
        return map != null && !isEmpty(map.get(KEY_SSID)) && !isEmpty(map.get(KEY_NAME));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
