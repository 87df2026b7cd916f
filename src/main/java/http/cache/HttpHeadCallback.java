/*
 * Sends a HEAD request to the url query parameter and passes back only a redirect target. When the
 * remote status is 3xx, sendHeadRequest copies the response headers into the outgoing response.
 * onRequest then checks for a Location header; if there is one, it answers 200 and packs that
 * value as JSON into the content type. Without one it answers 400, and an exception in onRequest
 * gives 402. Nothing is cached.
 */
package http.cache;

import android.util.Log;

import net.jalvovia.QueryParams;

import httpserver.RequestCallback;
import httpserver.ServerRequest;
import httpserver.ServerResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHeadCallback implements RequestCallback {
    private final String logTag = "HttpHeadCallback";

    public HttpHeadCallback() {
    }

    /**
     * Copies header names with their value lists and skips the null key, which HttpURLConnection
     * uses for the status line. The same list objects are put into the result.
     */
    private Map copyHeaders(Map source) {
        Map result = new HashMap();
        if(source != null) {
            Iterator keys = source.keySet().iterator();

            while(keys.hasNext()) {
                String key = (String)keys.next();
                if(key != null) {
                    List values = (List)source.get(key);
                    result.put(key, values);
                }
            }
        }

        return result;
    }

    @Override
    public void onRequest(ServerRequest request, ServerResponse response) {
        try {
            response.getHeaders().add("Access-Control-Allow-Origin", "*");
            // Exposing Location lets scripts from another origin read the copied redirect header.
            response.getHeaders().add("Access-Control-Expose-Headers", "Location");
            QueryParams query = request.getQuery();
            // sendHeadRequest catches its own errors, so a failed HEAD shows up here only as a
            // missing Location.
            this.sendHeadRequest(query.first("url"), query.first("am_properties"), query.first("am_redirect"), response);
            String contentType;
            JSONObject headersJson;
            if(response.getHeaders().get("Location") != null) {
                response.code(200);
                contentType = response.getHeaders().get("content-type");
                headersJson = new JSONObject();
                headersJson.put("Location", response.getHeaders().get("Location"));
                // The content type becomes the remote content type, then ";am_headers:", then a
                // JSON object holding the Location value.
                response.setContentType(contentType + ";am_headers:" + headersJson.toString());
                response.end();
            } else {
                response.code(400);
                response.end();
            }
        } catch (Exception e) {
            Log.e(this.logTag, "Exception: " + e);
            response.code(402);
            response.end();
        }

    }

    protected void sendHeadRequest(String url, String properties, String redirect, ServerResponse response) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed unless am_redirect is "false" in any letter case, as
            // Boolean.parseBoolean reads it. Turning them off lets the 3xx status and its Location
            // reach this code instead of the final response.
            boolean followRedirects = redirect != null ? Boolean.parseBoolean(redirect) : true;
            if(!followRedirects) {
                connection.setInstanceFollowRedirects(followRedirects);
            }

            connection.setRequestMethod("HEAD");
            connection.addRequestProperty("Accept-Encoding", "identity");
            // Timeouts are in milliseconds: 20 seconds to connect and 25 seconds to read.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(25000);
            // am_properties is a JSON object whose entries become request headers and replace
            // headers of the same name set above. Invalid JSON is logged, and the request is sent
            // without them.
            if(properties != null) {
                try {
                    JSONObject propertiesJson = new JSONObject(properties);
                    Iterator<String> keys = propertiesJson.keys();

                    while(keys.hasNext()) {
                        String key = keys.next();
                        connection.setRequestProperty(key, propertiesJson.getString(key));
                    }
                } catch (JSONException e) {
                    Log.e(this.logTag, "cannot decode json string: " + properties + " with exception: " + e.getMessage());
                }
            }

            // getResponseCode sends the request; headers are copied only for statuses 300 to 399.
            int responseCode = connection.getResponseCode();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            Log.d(this.logTag, "status: " + responseCode);
            if(300 <= responseCode && responseCode < 400) {
                response.getHeaders().addAll(this.copyHeaders(headerFields));
            }
        } catch (IOException e) {
            Log.e(this.logTag, e.getStackTrace().toString());
        } catch (Exception e) {
            Log.e(this.logTag, e.getStackTrace().toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }
}
