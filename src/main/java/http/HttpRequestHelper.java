/*
 * Performs blocking HTTP GET, HEAD and POST requests through HttpURLConnection, picking the method
 * from the string map passed to request. Each handler opens its own connection, sets 20 s connect
 * and 25 s read timeouts plus extra headers decoded from a JSON string, reads the reply into
 * memory and disconnects in a finally block. Results are wrapped in the private response class
 * holding the body text and header map. Failures are logged and yield null rather than an
 * exception.
 */
package http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHelper {

    /**
     * Holds the body and header map exactly as given; HEAD results pass a null body.
     */
    private class DefaultHttpResponse implements HttpResponse {
        private String body;
        private Map headers;

        public DefaultHttpResponse(String body, Map headers) {
            this.body = body;
            this.headers = headers;
        }

        @Override
        public Map getHeaders() {
            return headers;
        }

        @Override
        public String getBody() {
            return body;
        }
    }
    


    ExecutorService threadPool = Executors.newFixedThreadPool(5);


    /**
     * Pumps input into output in 4096-byte chunks until read returns -1 (or 0), then flushes;
     * neither stream is closed here, so the caller owns both.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int n = input.read(buffer,0, 4096);
        while (n > 0) {
            output.write(buffer, 0, n);
            n = input.read(buffer,0, 4096);
        }
        output.flush();
    }


    /**
     * Builds a new HashMap holding every non-null key of headers; HttpURLConnection lists the
     * status line under a null key, so that entry is dropped. A null map gives an empty copy.
     */
    private Map copyHeaders(Map headers){
        Map copy = new HashMap();
        if(headers!=null) {
            for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                if (key != null) {
                    copy.put(key, headers.get(key));
                }
            }
        }
        return copy;
    }

    /**
     * Sends GET to the "url" parameter, following redirects by hand, and returns the last hop's
     * body with its headers, or null when that body is empty or anything throws. An error status
     * makes getInputStream throw, so such replies also end in a catch and yield null.
     */
    private HttpResponse requestGet(Map<String, String> params){
        HttpURLConnection connection = null;
        HttpResponse responseData = null;
        try {
            Date startTime = new Date();
            String url = params.get("url");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Caps the hops at four: the counter goes 4, 3, 2, 1, 0 and the loop stops at zero
            // even if the last status is still 3xx.
            int redirectCtr = 4;
            do {
                // Each hop needs a fresh connection, so the previous one is released before
                // reopening.
                if (connection != null) {
                    connection.disconnect();
                }
                URL urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();
                // Request settings belong to one connection, so they are reapplied on every hop.
                configureGet(params,connection);
                // Clears the previous hop's bytes so the body holds only the latest response.
                byteArrayOutputStream.reset();
                copy(connection.getInputStream(),byteArrayOutputStream);
               int code = connection.getResponseCode();
               // Automatic redirects are on, so a 3xx seen here is one the connection did not
               // follow itself; its Location becomes the next URL.
               if(code/100==3){
                    url = connection.getHeaderField("Location");
               }
               redirectCtr--;
            }while(redirectCtr>0 && connection.getResponseCode()/100 == 3);

            String body = byteArrayOutputStream.toString();
            // The error stream is only logged; it does not change the returned body.
            InputStream errorStream = connection.getErrorStream();
            if(errorStream != null) {
                ByteArrayOutputStream errorMsgOut = new ByteArrayOutputStream();
                copy(errorStream, errorMsgOut);
                Log.e("HttpRequestHelper", "[HttpURLConnection] requestGet - Faild:" + errorMsgOut.toString());
            }

            Date endTime = new Date();
            // Elapsed seconds are the millisecond difference divided by 1000, so 1500 ms logs 1.5.
            Log.i("HttpRequestHelper", "[HttpURLConnection] requestGet - Read stream length: " + body.length() + " - "
                    + (((double) (endTime.getTime() - startTime.getTime())) / 1000.0) + " seconds for url: " + params.get("url") + "response code:" + connection.getResponseCode() + ", " + connection.getResponseMessage());
            // An empty body counts as no response, so callers get null rather than an empty
            // result.
            if (body.length() > 0) {
                responseData = new DefaultHttpResponse(body, connection.getHeaderFields());
            }
            return responseData;
        } catch (IOException e) {
            Log.e("HttpRequestHelper", e.getStackTrace().toString());
        } catch (Exception e) {
            Log.e("HttpRequestHelper", e.getStackTrace().toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responseData;
    }

    /**
     * Sends HEAD and returns only the headers of a 3xx reply, with a null body; any other status
     * or any exception gives null. It reads "url", "am_properties" as JSON headers and
     * "am_redirect".
     */
    private HttpResponse requestHead(Map<String, String> params) {
        String urlString = params.get("url");
        String propertyString = params.get("am_properties");
        String redirectString = params.get("am_redirect");
        HttpURLConnection connection = null;
        Date startTime = null;
        HttpResponse responseData = null;

        try {
            startTime = new Date();
            connection = (HttpURLConnection) new URL(urlString).openConnection();

            Boolean instanceFollowRedirects = true;
            if(redirectString!=null){
                // new Boolean(String) is true only for "true" in any letter case, so any other
                // value, such as "no", turns following off.
                instanceFollowRedirects = new Boolean(redirectString);
            }

            // Following is on by default, so the setter is needed only to disable it; while it is
            // on, a redirect the connection follows ends on the target's status, so only an
            // unfollowed 3xx produces a result.
            if(!instanceFollowRedirects){
                connection.setInstanceFollowRedirects(instanceFollowRedirects);
            }


            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(25000);
            applyProperties(connection, propertyString);
            int status = connection.getResponseCode();


            Date endTime = new Date();
            Log.i("HttpRequestHelper", "[HttpURLConnection] requestHead - " + (((double)(endTime.getTime() - startTime.getTime())) / 1000.0) + " seconds for url: " + params.get("url"));

            Map headers = connection.getHeaderFields();

            Log.d("HttpRequestHelper","status: "+status);

			 /*
			  *  HTTP Redirect (status 300 - 399) occurs,
			  *  returns Map of headers
			  */
            if(300<=status && status<400){

                // Headers are copied so the null status-line key is left out.
                responseData = new DefaultHttpResponse(null, copyHeaders(headers));
                return responseData;
            }
        } catch (IOException e) {
            Log.e("HttpRequestHelper",e.getStackTrace().toString());
        } catch (Exception e) {
            Log.e("HttpRequestHelper",e.getStackTrace().toString());
        }finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responseData;
    }

    /**
     * Sends POST to "url" with an optional "body", "contentType" and JSON "properties" headers,
     * returning the response text and headers, or null on an empty body or any exception.
     */
    private HttpResponse requestPost(Map<String, String> params){
        HttpURLConnection connection = null;
        HttpResponse responseData = null;
        try {
            Date startTime = new Date();
            URL urlObj = new URL(params.get("url"));
            connection = (HttpURLConnection)urlObj.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(25000);
            connection.setDoInput(true);
            applyProperties(connection, params.get("properties"));
            if (params.get("body") != null) {
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                // Set after applyProperties, so a contentType parameter overrides a Content-Type
                // given in the JSON properties.
                if (params.get("contentType") != null) {
                    connection.setRequestProperty("Content-Type", params.get("contentType"));
                }
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // The body is sent as UTF-8.
                wr.write(params.get("body").getBytes("UTF-8"));
                wr.flush();
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            copy(connection.getInputStream(), byteArrayOutputStream);
            // Decoded with the platform default charset, not the UTF-8 used for the request body.
            String body = byteArrayOutputStream.toString();

            Date endTime = new Date();
            Log.i("HttpRequestHelper", "[HttpURLConnection] requestPost - Read stream length: " + body.length() + " - "
                    + (((double) (endTime.getTime() - startTime.getTime())) / 1000.0) + " seconds for url: " + params.get("url"));
            if (body.length() > 0) {
                responseData = new DefaultHttpResponse(body, connection.getHeaderFields());
            }
            return responseData;
        } catch (IOException e) {
            Log.e("HttpRequestHelper", e.toString());
        } catch (Exception e) {
            Log.e("HttpRequestHelper",e.toString());
        }finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responseData;
    }

    /**
     * Parses propertyString as a JSON object and sets each key as a request header with its value
     * read as a string. Null input does nothing, and malformed JSON is logged before any header is
     * set. It must run before the connection connects, since headers cannot change afterwards.
     */
    private void applyProperties(HttpURLConnection connection, String propertyString){
        if (propertyString != null) {
            try {
                JSONObject json = new JSONObject(propertyString);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    connection.setRequestProperty(key, json.getString(key));
                }
            } catch (JSONException e) {
                Log.e("HttpRequestHelper", "cannot decode json string: " + propertyString + " with exception: " + e.getMessage());
            }
        }
    }

    /**
     * Applies the shared GET settings: caching allowed, automatic redirects on, and headers from
     * the "properties" JSON.
     */
    private void configureGet(Map<String, String> params,HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("GET");
        connection.setRequestProperty("charset", "utf-8");
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(25000);
        connection.setDoInput(true);
        connection.setUseCaches(true);
        connection.setInstanceFollowRedirects(true);
        applyProperties(connection, params.get("properties"));
    }

    /**
     * Dispatches on the case-sensitive "method" value: "HEAD" and "POST" go to their handlers, and
     * anything else, including a missing value or "post", falls to GET.
     */
    public HttpResponse request(Map<String, String> params){
        String method;
        HttpResponse responseData;
        if(params.get("method")!=null) {
            method  = params.get("method");
        }else{
            method = "GET";
        }

        switch (method){
            case "HEAD":
                responseData = requestHead(params);
                break;
            case "POST":
                responseData = requestPost(params);
                break;
            default:
                responseData = requestGet(params);
                break;
        }
        return responseData;
    }

}
