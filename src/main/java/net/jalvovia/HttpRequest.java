package net.jalvovia;

import android.net.Uri;

import com.koushikdutta.async.http.AsyncHttpRequest;

/**
 * A request for HttpClient: its url and method, with the timeout, headers and body set on it.
 */
public class HttpRequest extends AsyncHttpRequest {
    public HttpRequest(String url, String method) {
        super(Uri.parse(url), method);
    }
}
