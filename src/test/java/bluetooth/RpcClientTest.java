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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothSearchActivityTest.ShadowInsecureRfcomm.class)
public class RpcClientTest {
    private static String read(InputStream in) throws Exception {
        byte[] buffer = new byte[1024];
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
        OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();

        RpcClient client = new RpcClient(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        BlockingQueue<String> responses = new ArrayBlockingQueue<>(1);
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
        for (int i = 0; i < 200 && client.getState() != 3; i++) {
            Thread.sleep(10);
        }

        // A request from the receiver is answered on the socket.
        toPhone.write("{\"jsonrpc\":\"2.0\",\"method\":\"ping\",\"id\":7}".getBytes());
        JSONRPC2Response answer = JSONRPC2Response.parse(read(fromPhone));
        assertEquals("pong", answer.getResult());
        assertEquals(7L, answer.getID());

        // A response to the phone's request reaches the listener with that request's method.
        client.queryInternetStatus();
        JSONRPC2Request sent = JSONRPC2Request.parse(read(fromPhone));
        toPhone.write(new JSONRPC2Response("online", sent.getID()).toString().getBytes());
        assertEquals("query_internet_status=online", responses.poll(5, TimeUnit.SECONDS));
        client.stop();
    }
}
