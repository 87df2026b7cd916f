/*
 * Proxies the inbound request's body to the url named in the query and writes the remote reply
 * back as plain text. A JSON body is passed on as its serialized text, and a url-encoded form is
 * re-encoded. Both go through the inherited getOrFetch, so a repeat of the same method, url and
 * body may be served from the shared cache for the number of seconds given in am_cached_expired.
 */
package app.http.handler;

import android.util.Log;

import body.FormRequestBody;
import body.JsonRequestBody;
import server.HttpServerRequest;
import server.HttpServerResponse;

import net.jalvovia.QueryParams;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;

/**
 * 
 * HTTP callback proxy
 * 
 * This callback forwards the body of the inbound request (JSON or url encoded form) to the
 * given url. Send back loaded response to html, store it if needed
 * 
 */
public class HttpPostBodyCallback extends HttpCachedCallback {

	public HttpPostBodyCallback(File cacheDir) {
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
			
			// Without a target url there is nothing to forward, so the request ends with 400.
			if (params == null || params.first("url") == null) {
				response.setStatus(400);
				response.end();
				return;
			}
			
			String body = null;
			// The content type decides the cast; a body of any other type is forwarded as a null
			// body.
			if (request.getBody() != null
					&& request.getBody().getContentType() != null
					&& request.getBody().getContentType().contains("application/json")) {
				JsonRequestBody jsonRequestBody = null;
				jsonRequestBody = (JsonRequestBody) request.getBody();
				if(jsonRequestBody.get()!=null){
				    body = jsonRequestBody.get().toString();
				}
			}else if(request.getBody() != null 
			        && request.getBody().getContentType() != null 
			        && request.getBody().getContentType().contains("form-urlencoded")){
			    
			    FormRequestBody formRequestBody = null;
			    formRequestBody = (FormRequestBody)request.getBody();
			    QueryParams data = formRequestBody.get();
			    Iterator<String> keys = data.keySet().iterator();
			    StringBuilder sb = new StringBuilder();
			    while (keys.hasNext()) {
			        String key = keys.next();
			        String value = data.first(key);
			        // Pairs with an empty key or value are skipped, and only the first value of
			        // each key is sent. For example, a=1, b= and c=x y yield a=1&c=x+y once the
			        // trailing ampersand is trimmed.
			        if (key != null && key.length() >0 && value != null && value.length() > 0){
			            sb.append(URLEncoder.encode(key, "UTF-8"));
			            sb.append("=");
			            sb.append(URLEncoder.encode(value, "UTF-8"));
			            sb.append("&");
			        }
			    }
			    if(sb.length() > 0){
			        body = sb.substring(0, sb.length() -1);
			    }
			}
			
			// fetch response body - cached or loaded from the given url
			CacheEntry entry = this.getOrFetch(request.getMethod(), params.first("url"), body, 
			                                    request.getBody().getContentType(), 
			                                    params.first("am_cached_expired"),
			                                    params.first("am_properties"));
			// A null entry means the fetch produced no body, which is reported as 400.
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
			Log.e("HttpPostCallback", "Failed to process request with error: " + e.getMessage());
			// Any exception, including a failed cast of the body, ends the request with 402.
			response.setStatus(402);
            response.end();
        }
	}
}
