package app.jsbridge;

import org.json.JSONObject;

import java.util.Map;

/**
 * The two sides of a bridge message: the handler that takes it and the responder that answers it.
 */
public class JsBridgeMessages {
    public interface Handler {
        void handle(String data, Responder responder);
    }

    public interface Responder {
        void respondEmpty();

        void respondMap(Map<String, String> values);

        void respond(String value);

        void respondJson(JSONObject value);
    }
}
