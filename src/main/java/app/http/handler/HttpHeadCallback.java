/*
 * Answers a cross-origin HEAD probe by sending a HEAD request to the url given in the query and
 * reporting the redirect target back. handle reads the url, an optional request-header JSON and a
 * redirect flag from the query, then passes its outgoing response to fetchHeaders. fetchHeaders
 * copies the upstream headers into that response only when the status is 3xx. handle then looks
 * for a Location header in it: if found, it answers 200 with the location encoded into the content
 * type, otherwise 400.
 */
package app.http.handler;

import android.util.Log;

import server.HttpHandler;
import server.HttpServerRequest;
import server.HttpServerResponse;

import net.jalvovia.QueryParams;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is used to handle cross domain HEAD requests
 *
 */

public class HttpHeadCallback implements HttpHandler {
    private final String tag = "HttpHeadCallback";

    /**
     * Drops null keys, such as the status-line entry that URL connections report under a null key;
     * values are copied as they are.
     */
    private Map copyHeaders(Map headers){
        Map copy = new HashMap();
        if(headers != null){
            Iterator it = headers.keySet().iterator();
            while(it.hasNext()){
                String key = (String)it.next();
                if(key != null){
                    copy.put(key, headers.get(key));
                }
            }
        }
        return copy;
    }

    /*
     * HttpHandler
     */
    @Override
    public void handle(HttpServerRequest request, HttpServerResponse response) {
        try {
            // Exposing Location lets browser scripts read the redirect target from the
            // cross-origin reply.
            response.getHeaders().add("Access-Control-Allow-Origin", "*");
            response.getHeaders().add("Access-Control-Expose-Headers", "Location");

            QueryParams params = request.getQueryParams();

            String url = params.first("url");
            String properties = params.first("am_properties");
            String redirect = params.first("am_redirect");

            this.fetchHeaders(url, properties, redirect, response);

            // Present only if fetchHeaders saw a 3xx status and the upstream reply carried
            // Location.
            String locationUrl = response.getHeaders().get("Location");
            if (null != locationUrl) {
                response.setStatus(200);

                String content_type = response.getHeaders().get("content-type");
                JSONObject headersObj = new JSONObject();
                headersObj.put("Location", response.getHeaders().get("Location"));

                // The location travels as JSON appended to the content type, for example
                // text/html;am_headers:{"Location":"..."}.
                response.setContentType(content_type + ";am_headers:" + headersObj.toString());
                response.end();
            }else{
                response.setStatus(400);
                response.end();
            }
        }catch(Exception e){
            Log.e(tag, "Exception: " + e);
            // Any failure while building the reply ends it with status 402.
            response.setStatus(402);
            response.end();
        }
    }

    /*
     * Sends a HEAD request to the given url and copies redirect headers to the response
     */
    protected void fetchHeaders(String urlString, String properties, String redirect, HttpServerResponse response) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            boolean follow;

            // new Boolean(String) is true only for "true" in any letter case, so any other value,
            // such as "yes", turns following off. Without the parameter, the connection's default
            // following stays on.
            if (redirect != null) {
                follow = new Boolean(redirect);
            } else {
                follow = true;
            }

            if (!follow) {
                conn.setInstanceFollowRedirects(follow);
            }

            conn.setRequestMethod("HEAD");
            // Identity encoding asks the server not to compress the reply.
            conn.addRequestProperty("Accept-Encoding", "identity");
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(25 * 1000);

            // Each key of the JSON object becomes a request header; invalid JSON is logged and the
            // request goes out without them.
            if (properties != null) {
                try {
                    JSONObject obj = new JSONObject(properties);
                    Iterator<String> keys = obj.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        conn.setRequestProperty(key, obj.getString(key));
                    }
                } catch (JSONException e) {
                    Log.e(tag, "cannot decode json string: " + properties
                            + " with exception: " + e.getMessage());
                }
            }

            int statusCode = conn.getResponseCode();
            Map headerMap = conn.getHeaderFields();
            Log.d(tag, "status: " + statusCode);

            // When redirects are followed, a 3xx status is seen here only if the connection did
            // not follow that redirect itself. A Location result therefore normally needs
            // am_redirect set to something other than true.
            if (statusCode >= 300 && statusCode < 400) {
                response.getHeaders().addAll(this.copyHeaders(headerMap));
            }

        } catch (IOException e) {
            // Errors are logged and swallowed, which leaves the response without Location, so
            // handle answers 400.
            Log.e(tag, e.getStackTrace().toString());
        } catch (Exception e){
            Log.e(tag, e.getStackTrace().toString());
        }finally{
            conn.disconnect();
        }
    }
}
