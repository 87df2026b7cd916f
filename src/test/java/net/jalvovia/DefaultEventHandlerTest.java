/*
 * Robolectric test that a DefaultEventHandler inserted as middleware in an AsyncHttpClient
 * receives onResponseComplete for a GET to a JDK HttpServer on loopback. The handler passes the
 * response code out through a CompletableFuture.
 */
package net.jalvovia;

import static org.junit.Assert.assertEquals;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DefaultEventHandlerTest {
    @Test
    public void handlerInsertedInClientSeesLoopbackResponse() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The content length of 2 matches the two bytes of ok.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        CompletableFuture<Integer> code = new CompletableFuture<>();
        AsyncHttpClient client = new AsyncHttpClient(new AsyncServer());
        client.insertMiddleware(new DefaultEventHandler() {
            @Override
            public void onResponseComplete(OnResponseCompleteDataOnRequestSentData data) {
                // The future carries the code out of the callback so the test can wait on it with
                // a time limit.
                code.complete(data.response.code());
            }
        });
        try {
            // With a null callback, the body is taken from the returned future, with a 10 s limit.
            String body = client.executeString(new AsyncHttpGet(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/"), null).get(10, TimeUnit.SECONDS);
            assertEquals("ok", body);
            assertEquals(200, (int) code.get(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
