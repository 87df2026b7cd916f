/*
 * Forwards a request body to a remote url. The incoming JSON or URL-encoded form body is turned
 * back into a string, which becomes both the outgoing body and part of the cache key in
 * fetchCachedBody. Requests with the same method, url and body string therefore share one cached
 * response. The answer is plain text; it is 400 when url is missing or nothing comes back, and 402
 * on any exception.
 */
package http.cache;

import android.util.Log;

import net.jalvovia.QueryParams;

import httpbody.FormBody;
import httpbody.JsonBody;
import httpserver.ServerRequest;
import httpserver.ServerResponse;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;

public class HttpPostCallback extends CachedHttpCallback {

    public HttpPostCallback(final File cacheDir) {
        super(cacheDir);
    }

    @Override
    public void onRequest(ServerRequest req, ServerResponse res) {

        try {
            res.getHeaders().add("Access-Control-Allow-Origin", "*");

            QueryParams params = req.getQuery();
            if (params == null || params.first("url") == null) {
                res.code(400);
                res.end();
                return;
            }

            // Stays null for other content types, so those requests are sent and cached without a
            // body.
            String bodyParam = null;
            if (req.getBody() != null && req.getBody().getContentType() != null
                    && req.getBody().getContentType().contains("application/json")) {
                JsonBody reqJson = (JsonBody) req.getBody();
                if (reqJson.get() != null)
                    bodyParam = reqJson.get().toString();
            } else if (req.getBody() != null && req.getBody().getContentType() != null
                    && req.getBody().getContentType().contains("form-urlencoded")) {
                FormBody reqBody = (FormBody) req.getBody();
                QueryParams formParams = reqBody.get();

                // rebuild the form as encoded key=value pairs joined by '&'
                Iterator<String> formIterator = formParams.keySet().iterator();
                StringBuilder sb_params = new StringBuilder();
                while (formIterator.hasNext()) {
                    String key = formIterator.next();
                    String value = formParams.first(key);
                    // Null or empty keys and values are skipped, so a=1, an empty b and c=3 give
                    // "a=1&c=3" when iterated in that order.
                    if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                        sb_params.append(URLEncoder.encode(key, "UTF-8"));
                        sb_params.append("=");
                        sb_params.append(URLEncoder.encode(value, "UTF-8"));
                        sb_params.append("&");
                    }
                }
                // Drops the trailing '&'; if every pair was skipped, the body stays null.
                if (sb_params.length() > 0)
                    bodyParam = sb_params.substring(0, sb_params.length() - 1);
            }

            String bodyStr = fetchCachedBody(req.getMethod(), params.first("url"), bodyParam, req.getBody().getContentType(),
                    params.first("am_cached_expired"), params.first("am_properties"));
            if (bodyStr != null) {
                Date currentDate = new Date();
                Log.d("HttpPostCallback", "Date:" + currentDate + " time: " + currentDate.getTime());
                res.setContentType("text/plain");
                res.send("text/plain", bodyStr);
            } else {
                res.code(400);
                res.end();
            }
        } catch (Exception e) {
            Log.e("HttpPostCallback", "Failed to process request with error: " + e.getMessage());
            res.code(402);
            res.end();
        }
    }
}
