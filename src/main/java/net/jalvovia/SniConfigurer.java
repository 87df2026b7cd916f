/*
 * Turns on TLS Server Name Indication for SSLEngine instances whose classes have the private
 * fields it expects. configureEngine finds, per engine class name, a ReflectiveSniSetter that
 * resolved those fields once. It then writes the target host and port into the engine and sets the
 * useSni flag on the engine's parameters object.
 */
package net.jalvovia;

import com.koushikdutta.async.http.AsyncHttpClientMiddleware;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.net.ssl.SSLEngine;

public class SniConfigurer implements SniCallback {

    // Turns on SNI for an engine by setting its private peer and parameter fields through reflection
    private static class ReflectiveSniSetter implements SniCallback {
        Field peerHostField;
        Field peerPortField;

        Field sslParametersField;
        Field useSniField;

        /**
         * peerHost and peerPort are looked up on the superclass, sslParameters on the class
         * itself, and useSni on the declared type of sslParameters. The fields are resolved in
         * that order, so useSniField is non-null only when all four were found.
         */
        public ReflectiveSniSetter(Class clazz) {
            try {
                peerHostField = clazz.getSuperclass().getDeclaredField("peerHost");
                peerHostField.setAccessible(true);

                peerPortField = clazz.getSuperclass().getDeclaredField("peerPort");
                peerPortField.setAccessible(true);

                sslParametersField = clazz.getDeclaredField("sslParameters");
                sslParametersField.setAccessible(true);

                useSniField = sslParametersField.getType().getDeclaredField("useSni");
                useSniField.setAccessible(true);
            } catch (NoSuchFieldException exp) {

            }
        }

        @Override
        public void configureEngine(SSLEngine engine, AsyncHttpClientMiddleware.GetSocketData peer, String redirectHost, int redirectPort) {
            // A null useSniField means the class lacked an expected field, so the engine is left
            // unchanged.
            if (useSniField == null)
                return;

            try {
                // The redirect host and port are written, not the values in peer.
                peerHostField.set(engine, redirectHost);
                peerPortField.set(engine, redirectPort);

                final Object sslParameters = sslParametersField.get(engine);
                useSniField.set(sslParameters, true);
            } catch (IllegalAccessException exp) {

            }
        }
    }

    /**
     * Keyed by canonical class name, so reflection runs once per engine class. A setter whose
     * fields did not resolve is cached too, so that class is not retried.
     */
    Hashtable<String, ReflectiveSniSetter> cache = new Hashtable<>();

    @Override
    public void configureEngine(SSLEngine engine, AsyncHttpClientMiddleware.GetSocketData peer, String redirectHost, int redirectPort) {
        final String engineName = engine.getClass().getCanonicalName();
        ReflectiveSniSetter sniSetter = cache.get(engineName);
        if (sniSetter == null) {
            sniSetter = new ReflectiveSniSetter(engine.getClass());
            cache.put(engineName, sniSetter);
        }

        sniSetter.configureEngine(engine, peer, redirectHost, redirectPort);
    }
}
