/*
 * The body ServerRequest.getBody gives for JSON requests, with the parsed object.
 */
package httpbody;

import body.JsonRequestBody;

import org.json.JSONObject;

public class JsonBody extends JsonRequestBody {
    public JsonBody(String contentType, JSONObject json) {
        super(contentType, json);
    }
}
