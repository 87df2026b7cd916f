/*
 * Caches proxied HTTP response bodies in memory for subclasses that implement the handler
 * interface. getOrFetch builds a key from the method, url and body and returns the stored entry
 * for that key if there is one. Otherwise it fetches through a shared request helper and stores
 * the body for the number of seconds the caller supplies. The cache map, helper and scheduler are
 * static, so every instance shares them. Construction installs the platform's on-disk URL
 * connection cache and starts a task that evicts expired entries every five seconds.
 */
package app.http.handler;

import android.util.Log;

import server.HttpHandler;

import http.HttpRequestHelper;
import http.HttpResponse;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 
 * HTTP callback 
 * 
 * Internaly sends proxy request and caches response for some time. Subclasses
 * implement {@link HttpHandler} and use this class to access proxy response caching. 
 *
 */
public abstract class HttpCachedCallback implements HttpHandler {

	private final static HttpRequestHelper responseFetcher = new HttpRequestHelper();
	/**
	 * Static and concurrent, so the cleanup thread can remove entries while handler threads read
	 * and write them.
	 */
	private static Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
	/**
	 * Created on the first scheduling and reused after that; each call to scheduleExpiryCleanup
	 * adds another periodic task to this single thread.
	 */
	private static ScheduledExecutorService scheduler;

	/*
	 * Cached call back entry
	 */
    protected class CacheEntry {
        private String content;
        private long timestamp;
        private int expirySeconds;
        /**
         * Used in place of a negative expiry; for example, an expired value of "-5" gives a
         * 30-second lifetime.
         */
        private final int defaultExpiry = 30;
        private Map headers;

        public CacheEntry(String content, long timestamp, int expirySeconds, Map headers) {
            super();
            this.content = content;
            this.timestamp = timestamp;

            if (expirySeconds < 0) {
                expirySeconds = defaultExpiry;
            }

            this.expirySeconds = expirySeconds;
            this.headers = headers;
        }

        public String getContent() {
            return content;
        }

        public boolean isExpired() {
            // Milliseconds since the epoch at which the entry lapses. For example, an entry stored
            // at 1,000,000 with 60 seconds lapses after 1,060,000, and it counts as expired only
            // once the clock is strictly past that point.
            long expirationDate = this.timestamp + (this.expirySeconds * 1000); 
            long currentDate = new java.util.Date().getTime();
            return currentDate - expirationDate > 0;
        }
    }

    /*
     * Http cached callback
     */
	public HttpCachedCallback(File cacheDir) {
	    this.installResponseCache(cacheDir);
	    this.scheduleExpiryCleanup();
	}
	
	/*
	 * Remove expired entries from the cache
	 */
	private void scheduleExpiryCleanup() {
	    if (null == scheduler) {
            scheduler = Executors.newScheduledThreadPool(1);
        } 
        // Starts at once and repeats every five seconds on the single scheduler thread.
        scheduler.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                // The concurrent map's iterator allows removal during iteration, so expired keys
                // are dropped in place without copying the key set.
                Iterator<String> it = cache.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    CacheEntry entry = cache.get(key);
                    if (entry.isExpired()) {
                        it.remove();
                        Log.d("HttpCachedCallback ", "obj is expired for key: " + key);
                    }
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
	}
	
	/*
	 * Stores a response for the given key.
	 */
	protected void storeResponse(String key, String body, String expired, Map headers) {
		int seconds = 0;
		
		// Nothing is stored unless there is a key, a body and expiry text.
		if (body == null || key == null || expired == null) {
			return;
		}

		try {
			// An expiry of 0 means the response is not cached. Negative values are kept here and
			// become the 30-second default inside CacheEntry.
			seconds = (expired != null) ? Integer.valueOf(expired) : 0;
			
			if (seconds == 0) {
				return;
			}
			
		} catch (NumberFormatException e) {
			// Non-numeric expiry text is logged and the response is simply not cached.
			Log.e("HttpCachedCallback ", "Cannot convert expired time to number. Expired: " + expired);
			return;
		} catch (Throwable t){
			throw t;
		}
		
		// The timestamp is the current wall-clock time in milliseconds, which isExpired adds the
		// expiry to.
		cache.put(key, new CacheEntry(body, (new Date()).getTime(), seconds, headers));
	}

	/*
	 * Loads a response from cache or from network if it's not cached for given key  
	 */
	protected CacheEntry getOrFetch(String method, String requestUrl, String body, String mime, String expired, String properties) {
		CacheEntry entry = null;				
		
		if (requestUrl != null) {
			// a request is cached under its method, url and body together
			String key = method + " " + requestUrl + " " + body;
			// Only a miss goes to the network. A hit is returned even if its expiry has passed, as
			// long as the cleanup task has not yet removed it.
			if ((entry = cache.get(key)) == null) {
				HttpResponse response = fetchResponse(method, requestUrl, body, mime, properties);
				
				if (response != null && response.getBody() != null) {
				    Map headers = response.getHeaders();
					storeResponse(key, response.getBody(), expired, headers);
					// The caller gets a fresh entry built from the fetched body whether or not
					// storeResponse kept one; this entry itself is not put in the cache.
					entry = new CacheEntry(response.getBody(), 0, 0, headers);
				}
			}			
		}

		// Null when the url is null, or when the fetch yields no response or no body.
		return entry;
	}
	
	/*
	 * Fetches a request from the given url
	 */
	protected HttpResponse fetchResponse(String method, String url, String body, String mime, String properties) {
		// The helper receives its arguments as named string values; absent arguments are passed as
		// null map values.
		Map<String, String> values = new HashMap<>();
		
		values.put("url", url);
		values.put("method", method);
		values.put("body", body);
		values.put("contentType", mime);
		values.put("properties", properties); 
		
		return responseFetcher.request(values);	
	}
	
	/*
	 * Installs cache for http requests
	 */
	protected void installResponseCache(File cacheDir) {
	    try {
	      File httpCacheDir = new File(cacheDir, "http");
	      long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
	      // Looked up by reflection, so a missing class or method only logs an error; the cache
	      // lives in an "http" subdirectory of cacheDir.
	      Class.forName("android.net.http.HttpResponseCache")
	          .getMethod("install", File.class, long.class)
	          .invoke(null, httpCacheDir, httpCacheSize);
	    } catch (Exception httpResponseCacheNotAvailable) {  
	      Log.e("HttpCachedCallback ", "HTTP response cache installation failed:" + httpResponseCacheNotAvailable);
	    }
	  }
	
	/**
	 * Schedules another cleanup task on the shared scheduler, alongside those started by earlier
	 * constructions.
	 */
	public void resetExpiryCleanup(){
	    this.scheduleExpiryCleanup();
	}
}
