package com.thetransactioncompany.jsonrpc2.client;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A JSON-RPC 2.0 client session. The entry point for sending requests and notifications to a HTTP(S) 
 * JSON-RPC 2.0 server.
 *
 * <p>The following code snippet demonstrates how to send a JSON-RPC 2.0 request:
 *
 * <pre>
 * JSONRPC2Session mySession = new JSONRPC2Session(new URL("http://example.com"));
 *    
 * String method = "insertObject";
 * List<Object> params = new ArrayList<Object>();
 *    
 * params.add(new Integer(123));
 *    
 * JSONRPC2Request req = new JSONRPC2Request(method, params, "123");
 *    
 * JSONRPC2Response resp = null;
 *    
 * try {
 *     resp = mySession.send(req);
 * } catch (JSONRPC2SessionException e) {
 *     System.err.println(e.getMessage());
 *     // handle exception...
 * }
 *    
 * if (resp.indicatesSuccess())
 *     System.out.println("The insert ID is " + resp.getResult());
 * else
 *     System.out.println(resp.getError().getMessage());
 * </pre>
 */
public class JSONRPC2Session {


	/**
	 * The server URL. Must not be null.
	 */
	private URL url;


	/**
	 * The options for processing requests and responses. Set to default if none.
	 */
	private JSONRPC2SessionOptions options;


	/**
	 * Cookie manager: Saves and applies cookies received from and sent to the server.
	 */
	private CookieManager cookieManager;


	/**
	 * Optional connection configurator. Applied after connection creation.
	 */
	private ConnectionConfigurator connectionConfigurator;


	/**
	 * Optional raw response inspector.
	 */
	private RawResponseInspector responseInspector;


	/**
	 * Creates a socket factory that trusts any X.509 certificate.
	 *
	 * @return An SSL socket factory, null if an error occurred.
	 */
	public static SSLSocketFactory createTrustAllSocketFactory() {

		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				// don't check
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				// don't check
			}
		}
		};

		// Create the SSL context with a trust-all manager
		SSLContext sc;
		SSLSocketFactory result = null;

		try {
			sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			result = sc.getSocketFactory();
		} catch (Exception e) {
			// ignore
		}

		return result;
	}


	/**
	 * Pre-initialised SSL socket factory that blindly trusts all X.509 certificates. 
	 * To be applied if {@link JSONRPC2SessionOptions#trustsAllCerts} is {@code true}.
	 */
	private static SSLSocketFactory trustAllSocketFactory = createTrustAllSocketFactory();

	
	/**
	 * Creates a new JSON-RPC 2.0 client session with default options.
	 *
	 * @param url The URL of the server, {@code http} or {@code https} scheme required. 
	 *            Must not be {@code null}.
	 */
	public JSONRPC2Session(final URL url) {

		if (url.getProtocol().equalsIgnoreCase("http") ||
			url.getProtocol().equalsIgnoreCase("https")) {
			// ok, good URL
		} else 
			throw new IllegalArgumentException("The URL protocol must be HTTP or HTTPS");


		this.url = url;

		options = new JSONRPC2SessionOptions(); // default

		connectionConfigurator = null; // no-op
	}
	
	
	/**
	 * Returns the URL of this JSON-RPC 2.0 session's server.
	 *
	 * @return The server URL, http or https scheme, never {@code null}
	 */
	public URL getURL() {

		return url;
	}
	
	
	/**
	 * Sets the the URL of this JSON-RPC 2.0 session's server.
	 *
	 * @param url The server URL, http or https scheme. Must not be {@code null}.
	 */
	public void setURL(final URL url) {

		if (url == null)
			throw new IllegalArgumentException("The server URL must not be null");

		this.url = url;
	}


	/**
	 * Gets the session options.
	 *
	 * @return The session options.
	 */
	public JSONRPC2SessionOptions getOptions() {

		return options;
	}


	/**
	 * Sets the session options.
	 *
	 * @param options The session options. Must not be {@code null}.
	 */
	public void setOptions(final JSONRPC2SessionOptions options) {

		if (options == null)
			throw new IllegalArgumentException("The client session options must not be null");

		this.options = options;
	}


	/**
	 * Gets the HTTP cookies received from the server (and not yet 
	 * expired).
	 *
	 * <p><b>NOTE:</b> This method requires the 
	 * {@code cookies of the session will be accepted} 
	 * option enabled when creating the client session.
	 *
	 * @return The received HTTP cookies, empty list if none.
	 *
	 * @see JSONRPC2SessionOptions#acceptCookies
	 */
	public List<HttpCookie> getCookies() {

		if (cookieManager == null)
			return Collections.emptyList();

		return cookieManager.getCookieStore().getCookies();
	}

	
	/**
	 * Gets the connection configurator.
	 *
	 * @return The connection configurator, {@code null} if not specified.
	 */
	public ConnectionConfigurator getConnectionConfigurator() {
	
		return connectionConfigurator;
	}


	/**
	 * Sets the connection configurator.
	 *
	 * @param connectionConfigurator The connection configurator, {@code null} if not 
	 *                               specified.
	 */
	public void setConnectionConfigurator(final ConnectionConfigurator connectionConfigurator) {
			
		this.connectionConfigurator = connectionConfigurator;
	}


	/**
	 * Gets the raw response inspector.
	 *
	 * @return The raw response inspector, {@code null} if not specified.
	 */
	public RawResponseInspector getRawResponseInspector() {
		
		return responseInspector;
	}


	/**
	 * Sets the raw response inspector.
	 *
	 * @param inspector The raw response inspector, {@code null} if not specified.
	 */
	public void setRawResponseInspector(final RawResponseInspector inspector) {
		
		responseInspector = inspector;
	}
	
	
	/**
	 * Creates a HTTP connection for the server URL.
	 *
	 * @return The URL connection.
	 *
	 * @throws JSONRPC2SessionException On a network connection error.
	 */
	private URLConnection createURLConnection()
		throws JSONRPC2SessionException {

		URLConnection result;

		try {
			if (options.getProxy() != null) {
				result = url.openConnection(options.getProxy());
			} else {
				// no proxy
				result = url.openConnection();
			}

		} catch (IOException e) {

			throw new JSONRPC2SessionException("Network exception: " + e.getMessage(), 
				JSONRPC2SessionException.NETWORK_EXCEPTION, e);
		}

		result.setConnectTimeout(options.getConnectTimeout());
		result.setReadTimeout(options.getReadTimeout());

		applyHeaders(result);

		result.setDoOutput(true); // we're going to send the request
		
		if (result instanceof HttpsURLConnection && options.trustsAllCerts()) {
		
			if (trustAllSocketFactory == null) {
				throw new JSONRPC2SessionException("Couldn't obtain trust-all SSL socket factory");
			} else {
				((HttpsURLConnection)result).setSSLSocketFactory(trustAllSocketFactory);
			}
		}

		if (connectionConfigurator != null) {
			connectionConfigurator.configure((HttpURLConnection)result);
		}

		return result;
	}


	/**
	 * Applies the configured headers to the specified URL connection.
	 *
	 * @param con The URL connection.
	 *
	 * @throws JSONRPC2SessionException On a IO exception applying the 
	 *                                  cookies.
	 */
	private void applyHeaders(final URLConnection con)
		throws JSONRPC2SessionException {

		con.setRequestProperty("Accept-Charset", "UTF-8");

		if (options.getRequestContentType() != null) {
			con.setRequestProperty("Content-Type", options.getRequestContentType());
		}
		
		if (options.getOrigin() != null) {
			con.setRequestProperty("Origin", options.getOrigin());
		}
		
		if (options.enableCompression()) {
			con.setRequestProperty("Accept-Encoding", "gzip, deflate");
		}
		
		if (options.acceptCookies()) {
		
			StringBuilder cookieString = new StringBuilder();

			for (HttpCookie cookie : getCookies()) {

				if (cookieString.length() > 0) {
					cookieString.append("; ");
				}

				cookieString.append(cookie.toString());
			}

			con.setRequestProperty("Cookie", cookieString.toString());
		}
	}
	
	
	/**
	 * Posts the specified string to an established HTTP connection.
	 *
	 * @param con    The connection.
	 * @param string The string to post.
	 *
	 * @throws JSONRPC2SessionException On an I/O exception.
	 */
	private static void postString(final URLConnection con, 
				       final String string)
		throws JSONRPC2SessionException {
		
		try (OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), "UTF-8")) {
			wr.write(string);
			wr.flush();
		
		} catch (IOException e) {
		
			throw new JSONRPC2SessionException("Network exception: " + e.getMessage(), 
				JSONRPC2SessionException.NETWORK_EXCEPTION,
				e);
		}
	}
	
	
	/**
	 * Reads the HTTP response for the specified connection.
	 *
	 * @param con The established HTTP connection. 
	 *
	 * @return The raw HTTP response.
	 *
	 * @throws JSONRPC2SessionException On a HTTP error or network connection 
	 *                                  error.
	 */
	private RawResponse readRawResponse(final URLConnection con)
		throws JSONRPC2SessionException {
	
		RawResponse result;
		
		try {
			result = RawResponse.parse((HttpURLConnection)con);

		} catch (IOException e) {
		
			throw new JSONRPC2SessionException("Network exception: " + e.getMessage(), 
				JSONRPC2SessionException.NETWORK_EXCEPTION,
				e);
		}
		
		if (responseInspector != null) {
			responseInspector.inspect(result);
		}

		if (options.acceptCookies()) {

			if (cookieManager == null)
				cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

			try {
				cookieManager.put(con.getURL().toURI(), result.getHeaderFields());

			} catch (URISyntaxException e) {
		
				throw new JSONRPC2SessionException("Network exception: " + e.getMessage(), 
					JSONRPC2SessionException.NETWORK_EXCEPTION,
					e);

			} catch (IOException e) {

				throw new JSONRPC2SessionException("I/O exception: " + e.getMessage(), 
					JSONRPC2SessionException.NETWORK_EXCEPTION,
					e);
			}
		}
		
		return result;
	}


	/**
	 * Sends the specified JSON-RPC 2.0 request to the configured server URL.
	 *
	 * @param request The JSON-RPC 2.0 request to send. Must not be {@code null}.
	 *
	 * @return The returned JSON-RPC 2.0 response.
	 *
	 * @throws JSONRPC2SessionException A network connection, I/O, HTTP, 
	 *                                  JSON parse or JSON-RPC 2.0 protocol 
	 *                                  exception.
	 */
	public JSONRPC2Response send(final JSONRPC2Request request)
		throws JSONRPC2SessionException {

		URLConnection con = createURLConnection();

		postString(con, request.toString());

		RawResponse rawResponse = readRawResponse(con);
		
		String contentType = rawResponse.getContentType();

		if (!options.isAllowedResponseContentType(contentType)) {
			
			String msg;
			if (contentType == null) {
				msg = "Missing Content-Type header in the HTTP response";
			} else {
				msg = "Unexpected \"" + contentType + "\" content type of the HTTP response";
			}
		
			throw new JSONRPC2SessionException(msg,
				JSONRPC2SessionException.UNEXPECTED_CONTENT_TYPE);
		}

		JSONRPC2Response response;
		
		try {
			response = JSONRPC2Response.parse(rawResponse.getContent(),
							  options.preservesParseOrder(),
							  options.ignoresVersion(),
							  options.parsesNonStdAttributes());
		
		} catch (JSONRPC2ParseException e) {
		
			throw new JSONRPC2SessionException("Invalid JSON-RPC 2.0 response",
				JSONRPC2SessionException.BAD_RESPONSE,
				e);
		}

		Object requestID  = request.getID();
		Object responseID = response.getID();

		if (requestID != null && responseID != null && requestID.toString().equals(responseID.toString())) {

			// OK, request and response IDs match
		} else if (requestID == null && responseID == null) {

			// OK, both IDs are absent
		} else if (!response.indicatesSuccess() &&
			   (response.getError().getCode() == JSONRPC2Error.PARSE_ERROR.getCode() ||
			    response.getError().getCode() == JSONRPC2Error.INVALID_REQUEST.getCode() ||
			    response.getError().getCode() == JSONRPC2Error.INTERNAL_ERROR.getCode())) {

			// Parse, invalid request and internal errors may carry a mismatching ID
		} else {
			throw new JSONRPC2SessionException("Invalid JSON-RPC 2.0 response: ID mismatch: Returned " + responseID
				+ ", expected " + requestID,
				JSONRPC2SessionException.BAD_RESPONSE);
		}

		return response;
	}


	/**
	 * Sends the specified JSON-RPC 2.0 notification to the configured server URL.
	 *
	 * @param notification The JSON-RPC 2.0 notification to send. Must not be {@code null}.
	 *
	 * @throws JSONRPC2SessionException A network connection, I/O, or HTTP exception.
	 */
	public void send(final JSONRPC2Notification notification)
		throws JSONRPC2SessionException {
	
		URLConnection con = createURLConnection();

		postString(con, notification.toString());
		
		// Read the response
		readRawResponse(con);
	}
}
