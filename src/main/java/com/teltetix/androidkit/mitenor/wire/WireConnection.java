package com.teltetix.androidkit.mitenor.wire;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One TCP link to a receiver. Each message is one JSON object on one line with an "op" field;
 * a message with a "len" field is followed by that many raw bytes (its payload). The first
 * message names the Api the link serves: {"op":"hello","api":"authorization"}. Opening and
 * writing run on one background thread in call order, reading on another; received messages
 * and the end of the link are delivered on the main thread.
 */
public class WireConnection {
    public interface Receiver {
        void onMessage(JSONObject message, byte[] payload);

        /** The link ended: error is null when the receiver closed it, else what failed. */
        void onClosed(Exception error);
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final InetAddress address;
    private final int port;
    private final Receiver receiver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "wire-writer");
        t.setDaemon(true);
        return t;
    });
    private Socket socket;
    private OutputStream out;
    private volatile boolean closed;

    public WireConnection(InetAddress address, int port, Receiver receiver) {
        this.address = address;
        this.port = port;
        this.receiver = receiver;
    }

    /** Builds {"op":op, key1:value1, ...}. */
    public static JSONObject message(String op, Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", op);
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    public void open(final JSONObject hello) {
        execute(() -> {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
                socket = s;
                out = new BufferedOutputStream(s.getOutputStream());
                write(hello, null);
                Thread reader = new Thread(() -> readLoop(s), "wire-reader");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                fail(e);
            }
        });
    }

    public void send(JSONObject message) {
        send(message, null);
    }

    public void send(final JSONObject message, final byte[] payload) {
        execute(() -> {
            // A message sent before close() still goes out: close runs after it on this thread.
            if (out == null) {
                return;
            }
            try {
                write(message, payload);
            } catch (IOException e) {
                fail(e);
            }
        });
    }

    public void close() {
        closed = true;
        execute(this::closeSocket);
        writer.shutdown();
    }

    /** Runs the task on the writer thread; once the link has ended, sends are dropped and close closes at once. */
    private void execute(Runnable task) {
        try {
            writer.execute(task);
        } catch (RejectedExecutionException ended) {
            closeSocket();
        }
    }

    private void write(JSONObject message, byte[] payload) throws IOException {
        try {
            if (payload != null) {
                message.put("len", payload.length);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        if (payload != null) {
            out.write(payload);
        }
        out.flush();
    }

    private void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            String line;
            while ((line = readLine(in)) != null) {
                final JSONObject message = new JSONObject(line);
                byte[] payload = null;
                if (message.has("len")) {
                    payload = new byte[message.getInt("len")];
                    in.readFully(payload);
                }
                final byte[] received = payload;
                mainHandler.post(() -> {
                    if (!closed) {
                        receiver.onMessage(message, received);
                    }
                });
            }
            fail(null);
        } catch (IOException | JSONException e) {
            fail(e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    private void fail(final Exception error) {
        if (closed) {
            return;
        }
        closed = true;
        closeSocket();
        writer.shutdown();
        mainHandler.post(() -> receiver.onClosed(error));
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
