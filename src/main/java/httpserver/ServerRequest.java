/*
 * Gives route handlers the request's query and body as this app's types. The library's multimaps
 * become QueryParams, and getBody chooses a body class from the body the server has already
 * parsed.
 */
package httpserver;

import body.RequestBody;
import httpbody.FormBody;
import httpbody.JsonBody;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;

import net.jalvovia.QueryParams;

import java.util.List;
import java.util.Map;

/**
 * A request with its decoded query and its body: JSON and url-encoded forms come parsed.
 */
public class ServerRequest extends HttpRequest {
    public ServerRequest(AsyncHttpServerRequest request) {
        super(request);
    }

    /**
     * Adds each value under its key, one add per value, so a=1&a=2 makes two adds for a.
     */
    private static QueryParams toParams(Multimap map) {
        QueryParams params = new QueryParams();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            for (String value : entry.getValue()) {
                params.add(entry.getKey(), value);
            }
        }
        return params;
    }

    public QueryParams getQuery() {
        return toParams(request.getQuery());
    }

    public RequestBody getBody() {
        AsyncHttpRequestBody body = request.getBody();
        // A request with no body gets a null content type and falls through to a plain
        // RequestBody.
        String contentType = body == null ? null : body.getContentType();
        if (body instanceof JSONObjectBody) {
            return new JsonBody(contentType, ((JSONObjectBody) body).get());
        } else if (body instanceof UrlEncodedFormBody) {
            return new FormBody(contentType, toParams(((UrlEncodedFormBody) body).get()));
        }
        // Any other kind of body is reduced to its content type.
        return new RequestBody(contentType);
    }
}
