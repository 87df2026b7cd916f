package net.jalvovia;

import com.koushikdutta.async.http.AsyncSSLEngineConfigurator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Configures the engines of the client's TLS connections; it leaves creating them to the client.
 */
public interface SniCallback extends AsyncSSLEngineConfigurator {
    @Override
    default SSLEngine createEngine(SSLContext sslContext, String peerHost, int peerPort) {
        return null;
    }
}
