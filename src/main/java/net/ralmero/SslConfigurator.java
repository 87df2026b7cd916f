/*
 * Sets up an HttpClient's settings for HTTPS: a TLS SSLContext whose trust managers come from the
 * platform's default trust store, plus HttpsURLConnection's default hostname verifier. Each
 * exception is printed and skipped, and whatever was built is still written to the settings, so
 * the client may get a null or uninitialized context or null trust managers.
 */
package net.ralmero;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import net.jalvovia.HttpClient;

public abstract class SslConfigurator {
    public static void configureSsl(final HttpClient client, final URL url) {
		SSLContext sslContext = null;
		// Use the platform's default trust managers to validate certificate chains.
		TrustManager[] trustManagers = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			TrustManagerFactory trustManagerFactory =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The cast selects the KeyStore overload of init, and a null store makes the factory
			// load the system default store.
			trustManagerFactory.init((KeyStore) null);
			trustManagers = trustManagerFactory.getTrustManagers();
			try {
				sslContext.init(null, trustManagers, null);
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (KeyStoreException e2) {
			e2.printStackTrace();
		}
        client.getSettings().setSslContext(sslContext);
        client.getSettings().setTrustManagers(trustManagers);
        client.getSettings().setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
