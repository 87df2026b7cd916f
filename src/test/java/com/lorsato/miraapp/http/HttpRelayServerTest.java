/*
 * Drives HttpRelayServer over real HTTP: each request goes to relay.getUrl() with a query whose
 * url parameter, built by target, points at a CloudStandIn, and the test checks the status,
 * headers and body that come back. start makes a fresh cloud and a started relay for every test,
 * and stop shuts the cloud down. The relay's own parameters (am_cached_expired, am_properties,
 * am_redirect) are appended after the encoded target. One test mounts HttpPostBodyCallback on its
 * own HttpRouter, and another posts with HttpRequestHelper directly, reading the results back
 * through the relay.
 */
package com.lorsato.miraapp.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpRelayServerTest {
    /**
     * Replaced for every test by start, so cached or stored data from one test's cloud does not
     * reach the next.
     */
    private CloudStandIn cloud;
    private HttpRelayServer relay;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn(0);
        relay = new HttpRelayServer(RuntimeEnvironment.getApplication());
        relay.start();
    }

    @After
    public void stop() {
        cloud.stop();
    }

    /** Sends a request through the relay; returns the connection, answered. */
    private HttpURLConnection call(String method, String query, String type, String body) throws Exception {
        // The query is either "?url=..." from target with relay parameters after it, or a bare
        // string for the error cases.
        HttpURLConnection c = (HttpURLConnection) new URL(relay.getUrl() + query).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(10000);
        // GET, HEAD and OPTIONS pass a null body, so no output stream is opened and no
        // Content-Type is set for them.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Forces the request to be sent and answered here, so callers can read the status of error
        // answers without reading a body.
        c.getResponseCode();
        return c;
    }

    /**
     * Only used on successful answers, since getInputStream throws for error statuses.
     */
    private static String text(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String target(String path) {
        // Uri.encode escapes the whole cloud url, its own ? and & included, so a target query such
        // as n=cache stays inside the url parameter while a later "&am_cached_expired=1" is read
        // by the relay.
        return "?url=" + Uri.encode(cloud.getUrl() + path);
    }

    @Test
    public void getFetchesThePageWithCorsAndCachesItForItsTime() throws Exception {
        HttpURLConnection page = call("GET", target("pages/faq.html"), null, null);
        assertEquals(200, page.getResponseCode());
        // The HTML page comes back typed as text/plain, with a wildcard CORS origin.
        assertTrue(page.getContentType().startsWith("text/plain"));
        assertEquals("*", page.getHeaderField("Access-Control-Allow-Origin"));
        assertTrue(text(page).contains("<h1>Faq</h1>"));

        // Each fetch of the token url gives a new token: the same one means it came from the cache.
        String cached = target("api/token?n=cache") + "&am_cached_expired=1";
        String first = text(call("GET", cached, null, null));
        // The second call right after the first returns the same token, so it was answered from
        // the cache.
        assertEquals(first, text(call("GET", cached, null, null)));
        String later = first;
        // Polls up to 80 times 100 ms apart, about eight seconds, until the cached entry has
        // expired and a fresh token comes back.
        for (int i = 0; i < 80 && later.equals(first); i++) {
            Thread.sleep(100);
            later = text(call("GET", cached, null, null));
        }
        assertNotEquals(first, later);
        // Without am_cached_expired nothing is kept.
        String plain = target("api/token?n=plain");
        assertNotEquals(text(call("GET", plain, null, null)), text(call("GET", plain, null, null)));
    }

    @Test
    public void postForwardsJsonAndFormBodiesWithTheGivenHeaders() throws Exception {
        // The n values only keep each test's urls distinct from the others'.
        String token = new org.json.JSONObject(text(call("GET", target("api/token?n=post"), null, null)))
                .getString("ezmira_token");
        // am_properties carries a url-encoded JSON object of headers added to the forwarded
        // request; here it holds the bearer token the pairing call needs.
        String pairing = target("api/pairing/info") + "&am_properties="
                + Uri.encode("{\"Authorization\":\"Bearer " + token + "\"}");

        assertEquals(200, call("POST", pairing, "application/json", "{\"name\":\"TV 1\"}").getResponseCode());
        // A form body is sent on as JSON: '+' decodes to a space, %26 to '&', and the percent
        // pairs are the UTF-8 bytes of é, giving {"name":"a & b","room":"été"}.
        assertEquals(200, call("POST", pairing, "application/x-www-form-urlencoded",
                "name=a+%26+b&room=%C3%A9t%C3%A9").getResponseCode());

        // A GET on the same pairing url reads back what the two POSTs stored.
        String stored = text(call("GET", pairing + "&n=check", null, null));
        assertTrue(stored, stored.contains("{\"name\":\"TV 1\"}"));
        assertTrue(stored, stored.contains("{\"name\":\"a & b\",\"room\":\"été\"}"));
    }

    @Test
    public void postCachesEachBodyApartAndSendsItAsUtf8() throws Exception {
        String token = new org.json.JSONObject(text(call("GET", target("api/token?n=utf8"), null, null)))
                .getString("ezmira_token");
        String headers = "{\"Authorization\":\"Bearer " + token + "\"}";
        String pairing = target("api/pairing/info?n=utf8") + "&am_properties=" + Uri.encode(headers);
        for (String name : new String[]{"TV 2", "TV 3"}) {
            // The cache lifetime is set here, yet both bodies must still be forwarded, since the
            // cache keeps each body apart rather than answering TV 3 with TV 2's result.
            assertEquals(200, call("POST", pairing + "&am_cached_expired=30", "application/json",
                    "{\"name\":\"" + name + "\"}").getResponseCode());
        }
        java.util.Map<String, String> post = new java.util.HashMap<>();
        post.put("method", "POST");
        post.put("url", cloud.getUrl() + "api/pairing/info");
        post.put("properties", headers);
        post.put("body", "{\"name\":\"Télé\"}");
        post.put("contentType", "application/json");
        // Posts straight to the cloud without the relay; the non-ASCII body must arrive intact as
        // UTF-8.
        new app.http.HttpRequestHelper().request(post);

        String stored = text(call("GET", pairing, null, null));
        // The three bodies are expected stored next to each other, in the order sent.
        assertTrue(stored, stored.contains("{\"name\":\"TV 2\"},{\"name\":\"TV 3\"},{\"name\":\"Télé\"}"));
    }

    @Test
    public void theHandlerCopyForwardsAFormReencoded() throws Exception {
        // The callback gets the cache directory and is mounted at "/" on a router listening on
        // port 0; getLocalPort then gives the port actually bound.
        server.HttpHandler handler = new app.http.handler.HttpPostBodyCallback(RuntimeEnvironment.getApplication().getCacheDir());
        httpserver.HttpRouter router = new httpserver.HttpRouter();
        router.post("/", new httpserver.RequestCallback() {
            @Override
            public void handle(httpserver.HttpRequest request, httpserver.HttpResponse response) {
                handler.handle((server.HttpServerRequest) request, (server.HttpServerResponse) response);
            }
        });
        String copy = "http://localhost:" + router.createServer(0).getLocalPort() + "/";
        String token = new org.json.JSONObject(text(call("GET", target("api/token?n=copy"), null, null)))
                .getString("ezmira_token");
        String pairing = target("api/pairing/info") + "&am_properties="
                + Uri.encode("{\"Authorization\":\"Bearer " + token + "\"}");
        // The same relay-style query is posted to the copy's own address rather than to the
        // relay's.
        HttpURLConnection c = (HttpURLConnection) new URL(copy + pairing).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write("name=a+%26+b".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        String stored = text(call("GET", pairing, null, null));
        assertTrue(stored, stored.contains("{\"name\":\"a & b\"}"));
    }

    @Test
    public void headReturnsARedirectsLocationOnlyWhenNotFollowed() throws Exception {
        // With am_redirect=false, a HEAD on a redirecting url answers 200 and appends the Location
        // header to the content type after ";am_headers:", in JSON with escaped slashes.
        HttpURLConnection redirect = call("HEAD", target("") + "&am_redirect=false", null, null);
        assertEquals(200, redirect.getResponseCode());
        assertTrue(redirect.getContentType(),
                redirect.getContentType().endsWith(";am_headers:{\"Location\":\"\\/web\\/home.html\"}"));
        // Without the flag the same HEAD gives 400, and a page that does not redirect gives 400
        // even with it.
        assertEquals(400, call("HEAD", target(""), null, null).getResponseCode());
        assertEquals(400, call("HEAD", target("web/home.html") + "&am_redirect=false", null, null).getResponseCode());
    }

    @Test
    public void answersThePreflightAndFailuresWithTheirCodes() throws Exception {
        // OPTIONS needs no url parameter: the preflight is answered with CORS headers that allow
        // POST.
        HttpURLConnection preflight = call("OPTIONS", "", null, null);
        assertEquals(200, preflight.getResponseCode());
        assertEquals("*", preflight.getHeaderField("Access-Control-Allow-Origin"));
        assertTrue(preflight.getHeaderField("Access-Control-Allow-Methods").contains("POST"));

        // Each of these fails with 400: an unknown upstream page, a query without url, and a POST
        // with no target.
        assertEquals(400, call("GET", target("no/such/page"), null, null).getResponseCode());
        assertEquals(400, call("GET", "?nourl=1", null, null).getResponseCode());
        assertEquals(400, call("POST", "", "application/json", "{}").getResponseCode());
    }

    @Test
    public void onlyTheUrlHandedToThePagesReachesTheRelay() throws Exception {
        String root = "http://localhost:" + relay.getPort() + "/";
        // The relay's url adds a non-empty path after the root; the same query sent to the bare
        // root gets 404.
        assertTrue(relay.getUrl(), relay.getUrl().startsWith(root) && relay.getUrl().length() > root.length());
        HttpURLConnection other = (HttpURLConnection) new URL(root + target("pages/faq.html")).openConnection();
        assertEquals(404, other.getResponseCode());
    }
}
