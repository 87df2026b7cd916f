package app.http.handler;

import android.util.Log;

import server.HttpServerRequest;
import server.HttpServerResponse;

import net.jalvovia.QueryParams;

import java.io.File;
import java.util.Date;

/**
 * 
 * This class is used to handle cross domain requests without a request body
 * 
 */
public class HttpGetCallback extends HttpCachedCallback {

	public HttpGetCallback(File cacheDir) {
		super(cacheDir);
	}
	
	/*
	 * HttpHandler
	 * 
	 * Send back loaded response to html, store it if needed
	 */
	@Override
	public void handle(HttpServerRequest request, HttpServerResponse response) {
		try {
			response.getHeaders().add("Access-Control-Allow-Origin", "*");
			
			QueryParams params = request.getQueryParams();
			
			if (params == null || params.first("url") == null) {
				response.setStatus(400);
				response.end();
				return;
			}
			
			// fetch response body - cached or loaded from the given url
			CacheEntry entry = this.getOrFetch(request.getMethod(), params.first("url"), null, 
												request.getBody().getContentType(), 
												params.first("am_cached_expired"),
												params.first("am_properties"));
			if (entry != null) {
                Date now = new Date();
				Log.d("HttpPostCallback", "Date:" + now + " time: " + now.getTime());
                response.setContentType("text/plain");
				response.write( entry.getContent() );
			}else{
			    response.setStatus(400);
                response.end();
			}
			
		} catch (Exception e) {
			Log.e("HttpPostCallback", "Failed to process request with error: " + e.getMessage(), e);
			response.setStatus(402);
		    response.end();
        }
	}
}
