/*
 * Drives RpcClient under Robolectric through a BluetoothDevice shadow that decides which socket
 * each connect attempt gets. The shadow throws while the default adapter is disabled. With fresh
 * off, it defers to the parent shadow, and the first test talks to the client through that
 * socket's streams. With fresh on, it makes a new socket per attempt whose connect blocks until
 * the test releases it, so the test controls which of two overlapping attempts finishes. Both
 * fields are static, so setUp resets them before every test, and the tests poll the client's
 * integer state with stateAfter.
 */
package bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.lorsato.miraapp.bluetooth.BluetoothSearchActivityTest;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RpcClientTest.ShadowNewSockets.class)
public class RpcClientTest {
    /**
     * As the framework does, fails to make a socket while Bluetooth is off. While fresh is set,
     * each insecure socket is a new one, kept in made, whose connect waits for unblockConnect.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowNewSockets extends BluetoothSearchActivityTest.ShadowInsecureRfcomm {
        /**
         * Sockets in creation order, so index 0 is the first attempt's socket and index 1 the
         * second's; the tests unblock by index.
         */
        static final List<BluetoothSocket> made = new ArrayList<>();
        static boolean fresh;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Checked before fresh, so a disabled adapter makes every attempt fail in either mode.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("Bluetooth is off");
            }
            if (!fresh) {
                return super.createInsecureRfcommSocketToServiceRecord(uuid);
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // The socket's connect now waits until the test calls unblockConnect on it.
            shadowOf(socket).blockConnect();
            made.add(socket);
            return socket;
        }
    }

    @Before
    public void setUp() {
        // Static state outlives a test, so without this reset indices into made would count on
        // from earlier tests.
        ShadowNewSockets.made.clear();
        ShadowNewSockets.fresh = false;
    }

    /** Waits up to ms for the client's state to leave from. */
    private static int stateAfter(RpcClient client, int from, int ms) throws InterruptedException {
        // Sleeps in 10 ms steps, at most ms/10 times: 2000 ms gives up to 200 checks. It returns
        // whatever the state is then, which is still from if nothing changed in time.
        for (int i = 0; i < ms / 10 && client.getState() == from; i++) {
            Thread.sleep(10);
        }
        return client.getState();
    }

    private static RpcClient newClient() {
        return new RpcClient(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
    }

    private static String read(InputStream in) throws Exception {
        byte[] buffer = new byte[1024];
        // Treats whatever one read returns, up to 1024 bytes, as a whole message.
        return new String(buffer, 0, in.read(buffer));
    }

    @Test
    public void answersRequestsAndHandsResponsesOnWithTheirMethod() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream fromPhone = shadowOf(socket).getOutputStreamSink();
        // The test reads what the client writes from fromPhone and writes into toPhone what the
        // client should read.
        OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();

        RpcClient client = new RpcClient(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        BlockingQueue<String> responses = new ArrayBlockingQueue<>(1);
        // The pending map gives the method of the request that a response's id answers, so an
        // "online" reply to the internet-status query is queued as "query_internet_status=online".
        // The queue holds one entry; add throws on a second one that arrives before poll.
        client.setResponseListener((response, pending) -> responses.add(pending.get(response.getID()) + "=" + response.getResult()));
        client.addRequestHandler(new RequestHandler() {
            public String[] handledRequests() {
                return new String[] {"ping"};
            }

            public JSONRPC2Response process(JSONRPC2Request request, MessageContext context) {
                return new JSONRPC2Response("pong", request.getID());
            }
        });
        client.connect(device, false);
        // Waits up to 2 s (200 × 10 ms) for state 3 without asserting it; if it never arrives, the
        // reads below block or fail instead.
        for (int i = 0; i < 200 && client.getState() != 3; i++) {
            Thread.sleep(10);
        }

        // A request from the receiver is answered on the socket.
        toPhone.write("{\"jsonrpc\":\"2.0\",\"method\":\"ping\",\"id\":7}".getBytes());
        JSONRPC2Response answer = JSONRPC2Response.parse(read(fromPhone));
        assertEquals("pong", answer.getResult());
        // The JSON parser returns the numeric id as a Long, hence 7L.
        assertEquals(7L, answer.getID());

        // A response to the phone's request reaches the listener with that request's method.
        client.queryInternetStatus();
        // Parses the phone's own request so the reply can carry the same id and be matched in the
        // pending map.
        JSONRPC2Request sent = JSONRPC2Request.parse(read(fromPhone));
        toPhone.write(new JSONRPC2Response("online", sent.getID()).toString().getBytes());
        assertEquals("query_internet_status=online", responses.poll(5, TimeUnit.SECONDS));
        client.stop();
    }

    @Test
    public void reportsFailureWhenNoSocketCanBeMade() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, the shadow throws on socket creation.
        adapter.disable();
        RpcClient client = newClient();
        client.connect(adapter.getRemoteDevice("00:11:22:33:AA:BB"), false);
        assertEquals(0, stateAfter(client, 2, 2000));
    }

    @Test
    public void aReplacedAttemptOrConnectionDoesNotResetTheNewOne() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        // Each connect below now gets its own blocked socket in made.
        ShadowNewSockets.fresh = true;
        RpcClient client = newClient();

        // Connecting again while the first attempt waits closes it; its failure leaves the new one be.
        client.connect(device, false);
        client.connect(device, false);
        // Gives both attempts time to reach their blocked connect before the second one is
        // released.
        Thread.sleep(200);
        shadowOf(ShadowNewSockets.made.get(1)).unblockConnect();
        assertEquals(3, stateAfter(client, 2, 2000));

        // Connecting again while connected: the old link's read then fails.
        client.connect(device, false);
        // Index 2 is the socket of the third connect, made while the second link is live.
        shadowOf(ShadowNewSockets.made.get(2)).unblockConnect();
        assertEquals(3, stateAfter(client, 2, 2000));
        // Feeds the first, replaced connection, whose reader is still running.
        OutputStream oldLink = shadowOf(ShadowNewSockets.made.get(1)).getInputStreamFeeder();
        Thread writer = new Thread(() -> {
            try {
                oldLink.write("{\"jsonrpc\":\"2.0\",\"method\":\"note\"}".getBytes());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        writer.join();
        // The old reader reads this and, its writer gone, fails on the next read within about 2 s.
        assertEquals(3, stateAfter(client, 3, 4000));
        client.stop();
    }
}
