/*
 * Performs blocking HTTP requests with HttpURLConnection, driven by a string map that carries the
 * method, URL, headers as a JSON string and an optional body. request hands the map to a HEAD, GET
 * or POST helper. Each helper opens its own connection, sets timeouts and JSON-decoded headers
 * through applyProperties, reads the reply with copyStream and disconnects in a finally block.
 * Each helper returns a SimpleHttpResponse, or null instead of throwing when the request fails.
 */
package app.http;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHelper {

    ExecutorService executor = Executors.newFixedThreadPool(5);

    public HttpRequestHelper() {
    }

    /**
     * Matches the exact, case-sensitive method string, so a missing value or one such as "PUT" or
     * "post" is sent as a GET.
     */
    public HttpResponse request(final Map<String, String> params) {

        String method;
        if (params.get("method") != null) {
            method = params.get("method");
        } else {
            method = "GET";
        }

        HttpResponse ret;
        switch (method) {
            case "HEAD":
                ret = requestHead(params);
                break;
            case "POST":
                ret = requestPost(params);
                break;
            case "GET":
            default:
                ret = requestGet(params);
        }

        return ret;
    }

    /**
     * Returns a response only for a 3xx status, with a null body and copied headers; any other
     * status or failure gives null. Headers come from "am_properties" here, not "properties" as in
     * GET and POST.
     */
    private HttpResponse requestHead(final Map<String, String> params) {
        HttpResponse response = null;

        final String url = params.get("url");
        final String properties = params.get("am_properties");
        final String followRedirectsStr = params.get("am_redirect");

        HttpURLConnection urlConnection = null;

        try {
            Date startTime = new Date();
            URL urlObject = new URL(url);
            urlConnection = (HttpURLConnection) urlObject.openConnection();
            // A missing "am_redirect" means follow redirects; a present value counts as true only
            // for "true" in any case, so "1" turns following off.
            Boolean followRedirects = followRedirectsStr != null ? new Boolean(followRedirectsStr) : true;
            //HttpURLConnection.setInstanceFollowRedirects()设置的是类成员变量，为单个实例对应，如果option中允许不跟踪重定向就设置对应实例为false
            if (!followRedirects) {
                urlConnection.setInstanceFollowRedirects(followRedirects);
            }
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(25000);
            applyProperties(urlConnection, properties);


            // getResponseCode sends the request and blocks for the status, so the timing covers
            // the whole round trip.
            int statusCode = urlConnection.getResponseCode();
            Date finishTime = new Date();
            // Milliseconds divided by 1000.0 give fractional seconds, e.g. 1530 ms logs as 1.53.
            double diff = (finishTime.getTime() - startTime.getTime()) / 1000.0;
            Log.i("HttpRequestHelper", "[HttpURLConnection] requestHead - " + diff + " seconds for url: " + params.get("url"));

            Map<String, List<String>> responseHeader = urlConnection.getHeaderFields();
            Log.d("HttpRequestHelper", "status: " + statusCode);
            if (300 <= statusCode && statusCode < 400) {
                response = new SimpleHttpResponse(null, copyHeaderMap(responseHeader));
            }
        } catch (IOException e) {
            Log.e("HttpRequestHelper", e.getStackTrace().toString());
        } catch (Exception e) {
            Log.e("HttpRequestHelper", e.getStackTrace().toString());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return response;
    }

    /**
     * Returns the last reply's body and headers, or null on failure or an empty body.
     */
    private HttpResponse requestGet(final Map<String, String> params) {
        SimpleHttpResponse response = null;
        HttpURLConnection urlConnection = null;
        try {
            Date startTime = new Date();

            String url = params.get("url");
            ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
            // The counter drops once per pass and the loop ends at zero or on a non-3xx status.
            // Example: 302, 302, 200 takes three passes and returns the 200 body; four 3xx replies
            // end the loop with the fourth reply's body.
            int maxRedirect = 4;
            while (true) {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                URL urlObject = new URL(url);
                urlConnection = (HttpURLConnection) urlObject.openConnection();
                configureGet(params, urlConnection);
                readBuffer.reset();
                copyStream(urlConnection.getInputStream(), readBuffer);

                int statusCode = urlConnection.getResponseCode();
                // A 3xx reply's Location header becomes the next URL; without that header, url
                // becomes null, new URL throws on the next pass and the catch returns null.
                if ((statusCode / 100) == 3) {
                    // redirect
                    url = urlConnection.getHeaderField("Location");
                }

                maxRedirect--;

                if (maxRedirect <= 0 || (statusCode / 100) != 3) {
                    break;
                }
            }

            String text = readBuffer.toString();
            // The error stream is only logged and does not change the result.
            InputStream errStream = urlConnection.getErrorStream();
            if (errStream != null) {
                ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
                copyStream(errStream, errBuffer);
                String errStr = errBuffer.toString();
                Log.e("HttpRequestHelper", "[HttpURLConnection] requestGet - Faild:" + errStr);
            }
            Date finishTime = new Date();
            double diff = (finishTime.getTime() - startTime.getTime()) / 1000.0;
            Log.i("HttpRequestHelper", "[HttpURLConnection] requestGet - Read stream length: " + text.length() + " - " + diff + " seconds for url: " + params.get("url") + "response code:" + urlConnection.getResponseCode() + ", " + urlConnection.getResponseMessage());
            if (text.length() > 0) {
                response = new SimpleHttpResponse(text, urlConnection.getHeaderFields());
            }
        } catch (IOException e) {
            Log.e("HttpRequestHelper", e.getStackTrace().toString());
        } catch (Exception e) {
            Log.e("HttpRequestHelper", e.getStackTrace().toString());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * The "body" entry is sent as UTF-8 only when present, with an optional "contentType" header.
     */
    private HttpResponse requestPost(final Map<String, String> params) {
        SimpleHttpResponse response = null;
        HttpURLConnection urlConnection = null;
        try {
            Date startTime = new Date();

            URL urlObject = new URL(params.get("url"));
            urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(25000);
            urlConnection.setDoInput(true);
            applyProperties(urlConnection, params.get("properties"));

            if (params.get("body") != null) {
                urlConnection.setUseCaches(false);
                // setDoOutput must precede getOutputStream; without a body no output stream is
                // opened.
                urlConnection.setDoOutput(true);

                if (params.get("contentType") != null) {
                    urlConnection.setRequestProperty("Content-Type", params.get("contentType"));
                }

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(params.get("body").getBytes("UTF-8"));
                wr.flush();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // getInputStream throws IOException for error statuses, which ends in the catch with a
            // null result.
            copyStream(urlConnection.getInputStream(), baos);
            String text = baos.toString();
            Date finishTime = new Date();
            double diff = (finishTime.getTime() - startTime.getTime()) / 1000.0;
            Log.i("HttpRequestHelper", "[HttpURLConnection] requestPost - Read stream length: " + text.length() + " - " + diff + " seconds for url: " + params.get("url"));
            if (text.length() > 0) {
                response = new SimpleHttpResponse(text, urlConnection.getHeaderFields());
            }
        } catch (IOException e) {
            Log.e("HttpRequestHelper", e.toString());
        } catch (Exception e) {
            Log.e("HttpRequestHelper", e.toString());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Sets each key of a JSON object string as a request header, with its value as text; null
     * input sets nothing. It must run before the request is sent. On malformed JSON the error is
     * logged and the request goes on without those headers. Example: {"Accept":"text/html"} adds
     * an Accept header.
     */
    private void applyProperties(HttpURLConnection urlConnection, String propertiesStr) {

        if (propertiesStr != null) {
            try {
                JSONObject propertiesObject = new JSONObject(propertiesStr);
                Iterator<String> iterator = propertiesObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = propertiesObject.getString(key);
                    urlConnection.setRequestProperty(key, value);
                }
            } catch (JSONException e) {
                Log.e("HttpRequestHelper", "cannot decode json string: " + propertiesStr + " with exception: " + e.getMessage());
            }
        }
    }

    /**
     * Called on each fresh connection in the redirect loop, with the same 20 s connect and 25 s
     * read timeouts as the other helpers.
     */
    private void configureGet(final Map<String, String> params, HttpURLConnection urlConnection) throws ProtocolException {
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("charset", "utf-8");
        urlConnection.setConnectTimeout(20000);
        urlConnection.setReadTimeout(25000);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(true);
        urlConnection.setInstanceFollowRedirects(true);
        applyProperties(urlConnection, params.get("properties"));
    }

    /**
     * Copies 4096-byte chunks until read returns 0 or -1, then flushes; neither stream is closed.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead = input.read(buffer, 0, buffer.length);
        while (bytesRead > 0) {
            output.write(buffer, 0, bytesRead);
            bytesRead = input.read(buffer, 0, buffer.length);
        }
        output.flush();
    }

    /**
     * Read-only holder whose headers field keeps the map passed in.
     */
    private class SimpleHttpResponse implements HttpResponse {
        private String body;
        private Map headers;

        public SimpleHttpResponse(String body, Map headers) {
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

    /**
     * Copies the header map into a HashMap without its null key, which HttpURLConnection uses for
     * the status line; the value lists are shared.
     */
    private Map copyHeaderMap(Map headerMap) {
        Map ret = new HashMap();
        if (headerMap != null) {
            for (String key : (Set<String>) headerMap.keySet()) {
                if (key != null) {
                    ret.put(key, headerMap.get(key));
                }
            }
        }
        return ret;
    }
}
