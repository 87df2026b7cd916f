package util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Text helpers for the scripts injected into the web pages.
 */
public class ScriptUtil {
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** One global per entry, ahead of the injected scripts: var KEY = "value"; */
    public static String buildMetaData(Map params) {
        StringBuilder script = new StringBuilder();
        for (Object key : params.keySet()) {
            Object value = params.get(key);
            script.append("var ").append(key).append(" = ")
                    .append(JSONObject.quote(value == null ? "" : value.toString())).append(";\n");
        }
        return script.toString();
    }
}
