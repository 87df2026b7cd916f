/*
 * Answers a request for the remote address in the url query parameter with the cached or newly
 * fetched body as plain text, using fetchCachedEntry with a null request body. A missing url or an
 * empty result gives 400, and any exception gives 402.
 */
package http.cache;

import android.util.Log;

import net.jalvovia.QueryParams;

import httpserver.ServerRequest;
import httpserver.ServerResponse;

import java.io.File;
import java.util.Date;

public class HttpGetCallback extends CachedHttpCallback {

    public HttpGetCallback(final File cacheDir) {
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

            // The cache lifetime and extra request properties come from the am_cached_expired and
            // am_properties query parameters.
            final CacheEntry entry = fetchCachedEntry(req.getMethod(), params.first("url"), null,
                    req.getBody().getContentType(), params.first("am_cached_expired"), params.first("am_properties"));
            if (entry != null) {
                Date currentDate = new Date();
                Log.d("HttpPostCallback", "Date:" + currentDate + " time: " + currentDate.getTime());
                res.setContentType("text/plain");
                res.send(entry.getContent());
            } else {
                res.code(400);
                res.end();
            }
        } catch (Exception e) {
            Log.e("HttpPostCallback", "Failed to process request with error: " + e.getMessage(), e);
            res.code(402);
            res.end();
        }
    }
}
