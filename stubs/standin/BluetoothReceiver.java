/*
 * Stand-in for a TV receiver's Bluetooth side, a device these machines lack. On the two streams
 * of an RFCOMM socket it answers the phone's JSON-RPC 2.0 requests as a receiver does: queries
 * with notifications, add_network with a connection_result once it has tried the network.
 */
package standin;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothReceiver extends Thread {
    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private final String internetStatus;
    private final List<Object> wifiTypes;
    private final Map<String, String> networksInRange;
    private final List<Map<String, Object>> addedNetworks = Collections.synchronizedList(new ArrayList<>());

    /**
     * networksInRange maps the SSID of each network the receiver can reach to its password. A
     * network out of range is never joined, so the receiver keeps trying and says nothing.
     */
    public BluetoothReceiver(InputStream fromPhone, OutputStream toPhone, String internetStatus,
                             List<Object> wifiTypes, Map<String, String> networksInRange) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        this.internetStatus = internetStatus;
        this.wifiTypes = wifiTypes;
        this.networksInRange = networksInRange;
        setDaemon(true);
    }

    /**
     * The named params of every add_network received, oldest first.
     */
    public List<Map<String, Object>> getAddedNetworks() {
        return addedNetworks;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            // Like the phone, the receiver takes each read as one whole message.
            int bytes;
            while ((bytes = fromPhone.read(buffer)) > 0) {
                try {
                    JSONRPC2Message msg = JSONRPC2Message.parse(new String(buffer, 0, bytes));
                    if (msg instanceof JSONRPC2Request) {
                        answer((JSONRPC2Request) msg);
                    }
                } catch (JSONRPC2ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // The phone closed the connection.
        }
    }

    private void answer(JSONRPC2Request request) throws IOException {
        switch (request.getMethod()) {
            case "query_internet_status":
                notifyPhone(new JSONRPC2Notification("query_internet_status", result(internetStatus)));
                break;
            case "query_supported_wifi_type":
                notifyPhone(new JSONRPC2Notification("query_supported_wifi_type", wifiTypes));
                break;
            case "add_network":
                Map<String, Object> params = request.getNamedParams();
                addedNetworks.add(params);
                String password = networksInRange.get((String) params.get("SSID"));
                if (password != null) {
                    boolean joined = password.equals(params.get("psk"));
                    notifyPhone(new JSONRPC2Notification("connection_result",
                            result(joined ? "connection_succeeded" : "connection_failed")));
                }
                break;
        }
    }

    private static Map<String, Object> result(String value) {
        Map<String, Object> params = new HashMap<>();
        params.put("result", value);
        return params;
    }

    private void notifyPhone(JSONRPC2Notification notification) throws IOException {
        toPhone.write(notification.toString().getBytes());
        toPhone.flush();
    }
}
