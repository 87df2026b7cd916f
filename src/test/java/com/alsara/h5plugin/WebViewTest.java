/*
 * Tests the H5 WebView activity against a local HTTP recorder that the stage site points at, so
 * Floodlight pings land in a queue as request paths. Each test sets the stage site before building
 * the activity. The first test feeds ad events through the page's JavaScript interface and expects
 * every one to end with javascript:resume() being loaded. Only the interstitial is expected to
 * produce a ping. The second test calls sendFloodlight directly on a partner page.
 */
package com.alsara.h5plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ixralor.AppPreferences;

import com.lorsato.miraapp.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /** A server on this machine that records the path of each request it gets. */
    private static HttpServer startRecorder(BlockingQueue<String> pings) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back from getAddress().
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            pings.add(exchange.getRequestURI().getPath());
            // Status 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        recorder.start();
        return recorder;
    }

    @Test
    public void loadsTheGameAndAnswersItsAdRequests() throws Exception {
        // The Floodlight ping goes to a recorder on this machine through the stage site.
        BlockingQueue<String> pings = new ArrayBlockingQueue<>(4);
        HttpServer recorder = startRecorder(pings);
        try {
            AppPreferences.setStageSite("http://127.0.0.1:" + recorder.getAddress().getPort() + "/", RuntimeEnvironment.getApplication());
            WebView page = Robolectric.setupActivity(WebView.class);
            ShadowWebView web = shadowOf(page.webView);
            // The game URL is loaded with a ts query parameter appended.
            assertTrue(web.getLastLoadedUrl().startsWith(page.getString(R.string.h5_url) + "?ts="));
            // Runs the main-looper tasks posted during setup before the interface is used.
            shadowOf(Looper.getMainLooper()).idle();

            Adapter js = (Adapter) web.getJavascriptInterface("AnalyticsWebInterface");
            // Resetting the last URL first means the assertion below passes only if this event
            // itself loaded javascript:resume().
            page.webView.loadUrl("about:blank");
            js.logEvent("ad", "{\"type\":\"reward\"}");
            assertEquals("javascript:resume()", web.getLastLoadedUrl());
            // The next rewarded video was loaded when the first closed.
            shadowOf(Looper.getMainLooper()).idle();
            page.webView.loadUrl("about:blank");
            js.logEvent("ad", "{\"type\":\"reward\"}");
            assertEquals("javascript:resume()", web.getLastLoadedUrl());

            page.webView.loadUrl("about:blank");
            js.logEvent("ad", "{\"type\":\"interstitial\"}");
            assertEquals("javascript:resume()", web.getLastLoadedUrl());
            // poll gives null after 10 s with no ping, and the following startsWith then throws.
            String ping = pings.poll(10, TimeUnit.SECONDS);
            assertTrue(ping, ping.startsWith("/ddm/activity/src=FLOODLIGHT_SRC_ID;type=h5_ga0;cat=h5_ga0;u1=;u2=;u3=1;"));
        } finally {
            recorder.stop(0);
        }
    }

    @Test
    public void aPartnerPageWithAShortAddressStillSendsItsFloodlight() throws Exception {
        BlockingQueue<String> pings = new ArrayBlockingQueue<>(4);
        HttpServer recorder = startRecorder(pings);
        try {
            AppPreferences.setStageSite("http://127.0.0.1:" + recorder.getAddress().getPort() + "/", RuntimeEnvironment.getApplication());
            WebView page = Robolectric.setupActivity(WebView.class);
            // The page the interstitial closed on: the partner's game list, with no game id in its path.
            page.webView.loadUrl("https://portal-one.example/games");
            page.sendFloodlight(1);
            String ping = pings.poll(10, TimeUnit.SECONDS);
            // The u1 value has to be filled in even though the loaded path carries no game id.
            assertTrue(ping, ping.contains(";u1=partner_one;u2=;u3=1;"));
        } finally {
            recorder.stop(0);
        }
    }
}
