/*
 * Forwards requests to a remote server through a shared helper and keeps response bodies in an
 * in-memory map for a number of seconds the caller chooses. Subclasses call fetchCachedBody or
 * fetchCachedEntry, which look up a key built from method, url and body, call fetchFromServer on a
 * miss, and store the result through putCached or putCachedWithHeaders. The map, helper and
 * cleanup executor are static, so all instances of all subclasses share one cache. Reads do not
 * check expiry; a periodic sweep removes stale entries, so an expired body can still be served
 * until the next sweep.
 */
package http.cache;

import android.util.Log;

import app.http.HttpRequestHelper;
import app.http.HttpResponse;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import httpserver.RequestCallback;

public abstract class CachedHttpCallback implements RequestCallback {

    private static final HttpRequestHelper   httpClient      = new HttpRequestHelper();
    /**
     * A ConcurrentHashMap, so request threads and the sweep thread can insert, read and remove at
     * the same time without extra locking.
     */
    private static       Map<String, CacheEntry> cache       = new ConcurrentHashMap<>();
    private static       ScheduledExecutorService cleanupExecutor;

    /**
     * Runs on every construction, so each new instance installs the response cache again and adds
     * another sweep to the shared executor.
     */
    public CachedHttpCallback(final File cacheDir) {
        installResponseCache(cacheDir);
        scheduleCleanup();
    }

    /**
     * Holds one body, the time it was stored in milliseconds and its lifetime in seconds; a
     * negative lifetime is replaced by defaultExpiry.
     */
    protected class CacheEntry {

        private String content;
        private long   timestamp;
        private int    expiredSeconds;
        private final int    defaultExpiry = 30;    // default period used when expiry is invalid
        private Map headers;

        public CacheEntry(final String content, final long timestamp, final int expired) {
            this.content = content;
            this.timestamp = timestamp;
            this.expiredSeconds = (expired < 0) ? defaultExpiry : expired;    // default expiry : 30 seconds
        }

        public String getContent() {
            return this.content;
        }

        /**
         * With timestamp 1000 and expiredSeconds 30, the expiry time is 31000 ms, and the entry
         * counts as expired from 31001 ms on; timestamp 0 with expiry 0 is expired at any later
         * time.
         */
        public boolean isExpired() {
            // compute expiry date
            long expiryDate = this.timestamp + this.expiredSeconds * 1000;
            long currentTime = (new Date()).getTime();
            // test expiration
            return (currentTime - expiryDate) > 0;
        }

        public CacheEntry(final String content, final long timestamp, final int expired, final Map headers) {
            this.content = content;
            this.timestamp = timestamp;
            this.expiredSeconds = (expired < 0) ? defaultExpiry : expired;    // default expiry : 30 seconds
            this.headers = headers;
        }
    }

    /**
     * Creates the single-thread executor only if it does not exist yet, then schedules a sweep
     * that starts at once and repeats every 5 seconds.
     */
    private void scheduleCleanup() {
        if( cleanupExecutor == null )
            cleanupExecutor = Executors.newScheduledThreadPool( 1 );

        // drops expired entries every 5 seconds
        final Runnable cleaner = new Runnable() {
            public void run() {
                // The map's iterator is weakly consistent, so removing through it while other
                // threads insert does not throw ConcurrentModificationException.
                Iterator<String> keys = cache.keySet().iterator();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    if (cache.get(key).isExpired()) {
                        keys.remove();
                        Log.d("HttpCachedCallback ", "obj is expired for key: " + key);
                    }
                }
            }
        };

        cleanupExecutor.scheduleAtFixedRate(cleaner, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * expiredStr is read as seconds: "0" or a non-numeric value leaves the body uncached, a
     * negative value uses the 30-second default, and "120" keeps it for two minutes. A second put
     * under the same key replaces the entry and restarts its clock.
     */
    protected void putCached(final String cachedKey, final String bodyStr, final String expiredStr) {
        // check parameters
        if (bodyStr == null || cachedKey == null || expiredStr == null)  return ;

        // convert 'am_cached_expired' string parameters
        int cachedExpired = 0;
        try {
            cachedExpired = (expiredStr == null) ? 0 : Integer.valueOf(expiredStr).intValue();
            // check validity
            if (cachedExpired == 0 )
                return;
        } catch (NumberFormatException e) {
            Log.e("HttpCachedCallback ", "Cannot convert expired time to number. Expired: " + expiredStr);
            return;
        }
        cache.put(cachedKey, new CacheEntry(bodyStr, new Date().getTime(), cachedExpired));
    }

    protected void putCachedWithHeaders(final String cachedKey, final String bodyStr,
                                        final String expiredStr, final Map headers) {
        // check parameters
        if (bodyStr == null || cachedKey == null || expiredStr == null)
            return;

        // convert 'am_cached_expired' string parameters
        int cachedExpired = 0;
        try {
            cachedExpired = (expiredStr == null) ? 0 : Integer.valueOf(expiredStr).intValue();
            // check validity
            if (cachedExpired == 0 )
                return;
        } catch (NumberFormatException e) {
            Log.e("HttpCachedCallback ", "Cannot convert expired time to number. Expired: " + expiredStr);
            return;
        }
        cache.put(cachedKey,new CacheEntry(bodyStr, new Date().getTime(), cachedExpired, headers));
    }

    /**
     * A hit returns the stored entry. A miss fetches, stores body and headers under the same key,
     * and returns a separate entry whose zero timestamp and expiry only matter if a caller checks
     * isExpired. Null comes back for a null url or an empty response.
     */
    protected CacheEntry fetchCachedEntry(final String method, final String url, final String body,
                                          final String contentType, final String cachedExpired, final String properties) {
        CacheEntry entry = null;

        if (url == null)
            return entry;

        // a request is cached under its method, url and body together
        final String key = method + " " + url + " " + body;
        entry = cache.get(key);
        if (entry == null) {
            HttpResponse response = fetchFromServer(method, url, body, contentType, properties);
            if (response != null && response.getBody() != null) {
                final Map headers = response.getHeaders();
                putCachedWithHeaders(key, response.getBody() , cachedExpired, headers);
                entry = new CacheEntry(response.getBody(), 0, 0, headers);
            }
        }

        return entry;
    }

    /**
     * A hit returns the stored content. A miss fetches, caches the result through putCached and
     * returns it. Null comes back for a null url or an empty response.
     */
    protected String fetchCachedBody(final String method, final String url, final String body,
                                     final String contentType, final String cachedExpired, final String properties) {
        String body_response = null;
        if (url == null)
            return body_response;

        CacheEntry entry = null;
        // a request is cached under its method, url and body together
        final String key = method + " " + url + " " + body;
        entry = cache.get(key);
        if (entry != null)
            body_response = entry.getContent();
        else {
            HttpResponse response = fetchFromServer(method, url, body, contentType, properties);
            if (response != null && response.getBody() != null) {
                body_response = response.getBody();
                putCached(key, body_response, cachedExpired);
            }
        }

        return body_response;
    }

    /**
     * Packs the request into a map with fixed keys for the shared helper; null arguments are kept
     * as null values, which HashMap allows.
     */
    protected HttpResponse fetchFromServer(final String method, final String url, final String body,
                                           final String contentType, final String properties) {
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("url", url);
        options.put("method", method);
        options.put("body", body);
        options.put("contentType", contentType);
        options.put("properties", properties);

        return httpClient.request(options);
    }

    /**
     * Looks up android.net.http.HttpResponseCache by reflection and installs it in an http
     * subfolder of cacheDir with a 10 MiB (10485760-byte) limit. Any failure, including the class
     * being absent, is only logged.
     */
    protected void installResponseCache(final File cacheDir) {
        try {
            File httpCacheDir = new File(cacheDir, "http");
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, 10L*1024*1024);
        } catch (Exception httpResponseCacheNotAvailable) {
            Log.e("HttpCachedCallback ", "HTTP response cache installation failed:" + httpResponseCacheNotAvailable);
        }
    }

    /**
     * Adds another 5-second sweep to the shared executor without cancelling the ones already
     * scheduled.
     */
    public void rescheduleCleanup() {
        scheduleCleanup();
    }

}
