/*
 * Wraps the library's default asynchronous client in one app-wide instance, which the first
 * getInstance creates. Requests go through execute for a JSON object result or through executeText
 * for text. Each library callback is adapted to this class's callback types, and the library
 * response is wrapped in HttpResponse. Settings reaches the same SSL middleware the client uses,
 * so TLS changes made through it apply to later https requests.
 */
package net.jalvovia;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * The shared asynchronous HTTP client. Callbacks run on the client's own thread; on a failure they
 * get the exception and a null result.
 */
public class HttpClient {
    /**
     * Created on demand under the class lock in getInstance; stays null until the first call.
     */
    private static HttpClient instance;
    private final AsyncHttpClient client;
    private final Settings settings;

    public abstract static class ResponseCallback {
        public abstract void onResponse(Exception e, HttpResponse response, JSONObject result);
    }

    public abstract static class TextCallback {
        public abstract void onResponse(Exception e, HttpResponse response, String result);
    }

    /** The TLS settings used for https requests. */
    public static class Settings {
        private final AsyncSSLSocketMiddleware middleware;

        /**
         * Package-private, so only HttpClient builds one, around its own client's SSL middleware.
         */
        Settings(AsyncSSLSocketMiddleware middleware) {
            this.middleware = middleware;
        }

        public void setSslContext(SSLContext sslContext) {
            middleware.setSSLContext(sslContext);
        }

        public void setTrustManagers(TrustManager[] trustManagers) {
            middleware.setTrustManagers(trustManagers);
        }

        public void setHostnameVerifier(HostnameVerifier verifier) {
            middleware.setHostnameVerifier(verifier);
        }
    }

    private HttpClient(AsyncHttpClient client) {
        this.client = client;
        this.settings = new Settings(client.getSSLSocketMiddleware());
    }

    /**
     * Synchronized so that two threads making the first call at once still end up with one
     * instance.
     */
    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient(AsyncHttpClient.getDefaultInstance());
        }
        return instance;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Keeps null as null, since a failed request may come with no response.
     */
    private static HttpResponse wrap(AsyncHttpResponse response) {
        return response == null ? null : new HttpResponse(response);
    }

    /** Runs the request and hands on the body parsed as a JSON object. */
    public void execute(HttpRequest request, ResponseCallback callback) {
        // The anonymous callback only forwards its three arguments and wraps the response.
        client.executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                callback.onResponse(e, wrap(response), result);
            }
        });
    }

    /** Runs the request and hands on the body as text. */
    public void executeText(HttpRequest request, TextCallback callback) {
        client.executeString(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
                callback.onResponse(e, wrap(response), result);
            }
        });
    }
}
