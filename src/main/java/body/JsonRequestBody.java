package body;

import org.json.JSONObject;

public class JsonRequestBody extends RequestBody {
    private final JSONObject json;

    public JsonRequestBody(String contentType, JSONObject json) {
        super(contentType);
        this.json = json;
    }

    public JSONObject get() {
        return json;
    }
}
