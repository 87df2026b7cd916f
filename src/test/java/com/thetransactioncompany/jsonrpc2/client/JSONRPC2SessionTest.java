/*
 * Test of JSONRPC2Session against a JDK HttpServer on loopback. The handler parses the JSON-RPC
 * request, adds its two positional numbers, and replies with method=sum under the request's ID, so
 * the test can check both the result and that the ID comes back.
 */
package com.thetransactioncompany.jsonrpc2.client;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class JSONRPC2SessionTest {
    @Test
    public void callsServerOnLoopback() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress before
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rpc", exchange -> {
            try {
                JSONRPC2Request request = JSONRPC2Request.parse(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                List<?> params = request.getPositionalParams();
                // The numbers are read as Number and widened to long, since the parser may return
                // a type other than Integer; add with 2 and 3 gives add=5.
                long sum = ((Number) params.get(0)).longValue() + ((Number) params.get(1)).longValue();
                byte[] body = new JSONRPC2Response(request.getMethod() + "=" + sum, request.getID())
                        .toJSONString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // Any parse or cast failure is answered with 500 and no body, shown by the length
                // -1.
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        try {
            JSONRPC2Session session = new JSONRPC2Session(
                    new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/rpc"));
            JSONRPC2Response response = session.send(new JSONRPC2Request("add", Arrays.asList(2, 3), 1));
            assertEquals("add=5", response.getResult());
            // The ID is compared as a long for the same reason the parameters were widened.
            assertEquals(1L, ((Number) response.getID()).longValue());
        } finally {
            // stop(0) shuts the server down at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
