/*
 * Connects to a Bluetooth device over an RFCOMM socket and exchanges JSON-RPC 2.0 messages with
 * it. connect() starts a ConnectThread that blocks in socket.connect(); on success it calls
 * connected(), which starts a ConnectedThread that reads messages, dispatches incoming requests
 * and notifications, writes replies, and hands responses to the ResponseListener with an
 * id-to-method map filled by send(). The state field (0 none, 2 connecting, 3 connected) and both
 * thread references are shared and changed under this client's lock. Every state change is posted
 * to the Handler as message 1; message 2 carries the device name and message 3 a toast.
 */
package bluetooth;

import app.ixralor.WifiSecurityHelper;

import app.util.Logger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.Dispatcher;
import com.thetransactioncompany.jsonrpc2.server.NotificationHandler;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;

public class RpcClient {
    /**
     * Both constants hold the same UUID, so secure and insecure sockets ask for the same service
     * record.
     */
    private static final UUID SECURE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID INSECURE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Holds the handlers added through addRequestHandler and addNotificationHandler; the reader
     * thread passes every incoming request and notification to it.
     */
    private Dispatcher dispatcher = new Dispatcher();
    private ResponseListener responseListener;
    /**
     * Last id handed out by nextRequestId; the first request gets 1.
     */
    private long requestId = 0;

    private final BluetoothAdapter adapter;
    private final Handler handler;
    // 0 = none, 2 = connecting, 3 = connected
    private int state;
    /**
     * Only used to log the transition in updateUserInterfaceTitle.
     */
    private int previousState;
    /**
     * Replaced or cleared under the client lock; connectionFailed and connectionLost compare these
     * references with the current thread to tell whether a failure is still current.
     */
    private ConnectedThread connectedThread;
    private ConnectThread connectThread;


    /**
     * Listen response.
     */
    public interface ResponseListener {
        /**
         * Called on the reader thread; requestParams is the connection's live map of request ids
         * to method names, passed by reference.
         */
        void onResponse(JSONRPC2Response response, HashMap requestParams);
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private String socketType;

        public ConnectThread(BluetoothDevice device, boolean secure) {
            BluetoothSocket tmp = null;
            this.device = device;
            socketType = secure ? "Secure" : "Insecure";

            try {
                // If creation fails the socket stays null and run() reports a failed connection.
                tmp = secure ? device.createRfcommSocketToServiceRecord(SECURE_UUID) : device.createInsecureRfcommSocketToServiceRecord(INSECURE_UUID);
            } catch (IOException e) {
                Logger.logErrorWithThrowable("BluetoothService", "Socket Type: " + socketType + "create() failed", e);
            }
            socket = tmp;
            // Runs while connect() holds the client lock, so the state is 2 before
            // updateUserInterfaceTitle reports it.
            state = 2;
        }

        @Override
        public void run() {
            Logger.logDebug("BluetoothService", "BEGIN mConnectThread SocketType:" + socketType);
            setName("ConnectThread" + socketType);

            // An active discovery scan slows down connecting, so it is stopped first.
            adapter.cancelDiscovery();

            // A socket that could not be created counts as a failed connection.
            if (socket == null) {
                RpcClient.this.connectionFailed();
                return;
            }

            try {
                // This is a blocking call and will only return on a successful connection or an exception
                socket.connect();
            } catch (IOException e) {
                try {
                    this.socket.close();
                } catch (IOException closeException) {
                    Logger.logErrorWithThrowable("BluetoothService", "unable to close() " + this.socketType + " socket during connection failure", closeException);
                }

                // Unless a newer attempt replaced this one, resets state to 0 and, through
                // start(), drops both thread references.
                RpcClient.this.connectionFailed();
                return;
            }

            // Clearing the reference before connected() matters: connected() cancels any remaining
            // connectThread, which would close the socket that has just connected.
            synchronized(RpcClient.this) {
                RpcClient.this.connectThread = null;
            }

            RpcClient.this.connected(this.socket, this.device, this.socketType);
        }

        /**
         * Closing the socket makes a blocked connect() throw, so run() ends through
         * connectionFailed, which reports nothing once this attempt has been replaced.
         */
        public void cancel() {
            if (socket == null) {
                return;
            }
            try {
                socket.close();
            } catch (IOException e) {
                Logger.logErrorWithThrowable("BluetoothService", "close() of connect " + socketType + " socket failed", e);
            }
        }
    }

    /**
     * Owns one connection's streams and its pending-request map; every new connection gets a
     * fresh, empty map.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inStream;
        private final OutputStream outStream;
        private final HashMap pendingRequests;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            Logger.logVerbose("BluetoothService", "create ConnectedThread: " + socketType);
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Logger.logErrorWithThrowable("BluetoothService", "temp sockets not created", e);
            }

            inStream = tmpIn;
            outStream = tmpOut;
            pendingRequests = new HashMap();
            // Runs inside connected() under the client lock, so state is 3 before the reader
            // starts and before the UI update.
            state = 3;
        }

        @Override
        public void run() {
            Logger.logDebug("BluetoothService", "BEGIN mConnectedThread");
            // Each read fills at most 1024 bytes and is parsed as one complete message.
            byte[] buffer = new byte[1024];

            // Keep listening to the InputStream while connected
            while(true) {
                // Exits once state is no longer 3, for example after stop() sets 0 or connect()
                // starts a new attempt and sets 2.
                while(state == 3) {
                    try {
                        // Read from the InputStream
                        int bytes = inStream.read(buffer);
                        try {
                            // A parse failure is printed and the loop reads on; the connection
                            // stays up.
                            JSONRPC2Message msg = JSONRPC2Message.parse(new String(buffer, 0, bytes));
                            JSONRPC2Response response;
                            if (msg instanceof JSONRPC2Request) {
                                response = dispatcher.process((JSONRPC2Request) msg, null);
                                // Every incoming request gets the dispatcher's response written
                                // back on the same socket.
                                write(response.toString().getBytes());
                            } else if (msg instanceof JSONRPC2Notification) {
                                dispatcher.process((JSONRPC2Notification) msg, null);
                            } else if (msg instanceof JSONRPC2Response) {
                                // Responses go to the listener together with the pending request methods keyed by id
                                responseListener.onResponse((JSONRPC2Response) msg, pendingRequests);
                            }
                        } catch (JSONRPC2ParseException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        Logger.logErrorWithThrowable("BluetoothService", "disconnected", e);
                        // Unless a newer connection replaced this one, connectionLost() resets
                        // state and cancels this thread, which closes the socket.
                        connectionLost();
                        break;
                    }
                }
                return;
            }
        }

        /**
         * Write failures are only logged; only the read loop reports a lost connection.
         */
        public void write(byte[] buffer) {
            try {
                outStream.write(buffer);
            } catch (IOException e) {
                Logger.logErrorWithThrowable("BluetoothService", "Exception during write", e);
            }
        }

        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.logErrorWithThrowable("BluetoothService", "close() of connect socket failed", e);
            }
        }

        /**
         * Keyed by request id so the listener can match a response to the method of its request.
         */
        public void addPending(Object key, String value) {
            pendingRequests.put(key, value);
        }
    }


    /**
     * Starts in state 0 with no threads; uiHandler receives every status message.
     */
    public RpcClient(Context context, Handler uiHandler) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = 0;
        previousState = 0;
        handler = uiHandler;
    }

    /**
     * Runs on the connect thread. Handler message 3 carries a toast text; afterwards the client is
     * back in state 0 with no threads. An attempt that connect() or stop() has already replaced
     * reports nothing, so its failure cannot reset the newer attempt.
     */
    private synchronized void connectionFailed() {
        if (connectThread != Thread.currentThread()) {
            return;
        }
        Message msg = handler.obtainMessage(3);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Unable to connect device");
        msg.setData(bundle);
        handler.sendMessage(msg);

        state = 0;
        updateUserInterfaceTitle();
        start();
    }

    /**
     * Runs on the connected thread after a failed read; same reset as connectionFailed() with a
     * different toast. A connection that connect() or stop() has already replaced reports nothing.
     */
    private synchronized void connectionLost() {
        if (connectedThread != Thread.currentThread()) {
            return;
        }
        Message msg = handler.obtainMessage(3);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Device connection was lost");
        msg.setData(bundle);
        handler.sendMessage(msg);

        state = 0;
        updateUserInterfaceTitle();
        start();
    }

    /**
     * Sends only while connected; send() checks the state again under the lock.
     */
    private void sendRequest( JSONRPC2Request request ) {
        if (getState() != 3) {
            Logger.logVerbose("BluetoothService", "not connected");
            return;
        }

        if (request.toString().length() > 0) {
            send( request );
        }
    }


    /**
     * Posts message 1 with the current state in arg1 and -1 in arg2.
     */
    private synchronized void updateUserInterfaceTitle() {
        state = getState();
        Logger.logVerbose("BluetoothService", "updateUserInterfaceTitle() " + previousState + " -> " + state);
        previousState = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Synchronized so concurrent callers never receive the same id.
     */
    public synchronized long nextRequestId() {
        requestId++;
        return requestId;
    }

    /**
     * Send request message to device by calling ConnectedThread.write()
     */
    public void send( JSONRPC2Request request ) {
        // The thread reference is read under the lock but the write happens outside it, so a slow
        // write does not block the synchronized methods.
        ConnectedThread r;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            r = connectedThread;
        }
        // use request id for dispatching the incoming response
        r.addPending(request.getID(), request.getMethod());

        // use write method of the thread
        r.write(request.toString().getBytes());
    }

    /**
     * A pending attempt (state 2) and any live connection are both closed before the new attempt
     * starts; the new ConnectThread sets state 2, which is then reported.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Logger.logVerbose("BluetoothService", "connect to: " + device);

        if (state == 2) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        updateUserInterfaceTitle();
    }

    /**
     * Expects an already connected socket; any previous connection thread is closed so only one
     * reader runs.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType) {
        Logger.logVerbose("BluetoothService", "connected, Socket Type:" + socketType);
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();

        // Message 2 tells the UI which device is connected, under the key device_name.
        Message msg = handler.obtainMessage(2);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);

        updateUserInterfaceTitle();
    }

    /**
     * Asks the connected device to add the given network.
     */
    public void addNetwork(ScanResult networkInfo, String pwd) {
        // Checked before building params so no request id is consumed while disconnected.
        if (getState() != 3) {
            Logger.logVerbose("BluetoothService", "not connected");
            return;
        }

        // authen is the security type WifiSecurityHelper derives from the scan result; psk carries
        // pwd unchanged and MAC the access point's BSSID.
        HashMap params = new HashMap();
        params.put("SSID", networkInfo.SSID);
        String type = WifiSecurityHelper.getAuthType(networkInfo);
        params.put("authen", type);
        params.put("psk", pwd);
        params.put("MAC", networkInfo.BSSID);

        // sendRequest rechecks the state, and send() records this id with its method in the
        // pending map.
        JSONRPC2Request req = new JSONRPC2Request("add_network", params, nextRequestId());
        sendRequest(req);
    }

    public void queryInternetStatus() {
        if (getState() != 3) {
            Logger.logVerbose("BluetoothService", "not connected");
            return;
        }

        // Sent without params; the device's answer arrives through the ResponseListener.
        JSONRPC2Request req = new JSONRPC2Request("query_internet_status", nextRequestId());
        sendRequest(req);
    }

    public void querySupportedWifiType() {
        if (getState() != 3) {
            Logger.logVerbose("BluetoothService", "not connected");
            return;
        }

        JSONRPC2Request req = new JSONRPC2Request("query_supported_wifi_type", nextRequestId());
        sendRequest(req);
    }


    public synchronized int getState() {
        return this.state;
    }

    /**
     * Add a request handler.
     */
    public void addRequestHandler(RequestHandler h) {
        if (dispatcher == null) {
            throw new IllegalStateException("dispatcher is null");
        }

        dispatcher.register(h);
    }


    /**
     * Add a notification handler.
     */
    public void addNotificationHandler(NotificationHandler h) {
        if (dispatcher == null) {
            throw new IllegalStateException("dispatcher is null");
        }

        dispatcher.register(h);
    }


    /**
     * Sets the response listener.
     */
    public void setResponseListener(ResponseListener listener) {
        // The reader thread calls this listener without a null check, so set it before any
        // response can arrive.
        responseListener = listener;
    }


    /**
     * Cancels any connection threads and reports the current state.
     */
    public synchronized void start() {
        // Unlike stop(), this leaves state unchanged; connectionFailed and connectionLost set it
        // to 0 before calling here.
        Logger.logVerbose("BluetoothService", "start");

        // Cancel any thread attempting to make a connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        updateUserInterfaceTitle();
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        Logger.logVerbose("BluetoothService", "stop");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Reset only after both references are cleared, so failure callbacks from the cancelled
        // threads find themselves replaced and report nothing.
        state = 0;
        updateUserInterfaceTitle();
    }


}
