// Stand-in for a receiver, a TV device these machines lack. It announces itself over mDNS on this
// machine's loopback address as the casting SDK's own receiver kind (service type
// _ezdisplay._tcp) with the TXT values the app filters on (name, deviceid, srcvers, family, type,
// remotecontrol, webroot), and answers the SDK's wire protocol on the port it announces: one JSON
// object per line with an "op" field, a "len" field meaning that many raw bytes follow. It grants
// authorization and keeps every message it gets, for the display, media and message work of later
// issues to answer and check. Run: java standin.StandInReceiver [--name N] [--family F] [--type T]
// [--no-remote] (runs until stopped).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class StandInReceiver {
    public static final String SERVICE_TYPE = "_ezdisplay._tcp.local.";

    private final String name;
    private final Map<String, String> txt;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean grant = true;
    private volatile boolean verbose;
    private JmDNS jmdns;
    private ServerSocket server;

    public StandInReceiver(String name) {
        this(name, defaults(name));
    }

    public StandInReceiver(String name, Map<String, String> txt) {
        this.name = name;
        this.txt = new LinkedHashMap<>(txt);
    }

    /** The TXT values of a supported receiver named name. */
    public static Map<String, String> defaults(String name) {
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("name", name);
        txt.put("deviceid", String.format("%012x", name.hashCode() & 0xffffffffL));
        txt.put("srcvers", "1.0.0");
        txt.put("family", "mirascreen");
        txt.put("type", "standin");
        txt.put("remotecontrol", "1");
        return txt;
    }

    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(this::acceptLoop, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        txt.putIfAbsent("webroot", URLEncoder.encode("http://" + loopback.getHostAddress() + ":" + server.getLocalPort() + "/", "UTF-8"));
        jmdns = JmDNS.create(loopback, "standin-" + name.replaceAll("[^A-Za-z0-9]", ""));
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, server.getLocalPort(), 0, 0, txt));
    }

    /** Says goodbye on mDNS (the phone sees the receiver leave) and closes every link. */
    public synchronized void stop() {
        try {
            if (jmdns != null) {
                jmdns.unregisterAllServices();
                jmdns.close();
                jmdns = null;
            }
            if (server != null) {
                server.close();
            }
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Every message received so far, as its JSON line, in order. */
    public List<String> getReceived() {
        return received;
    }

    /** Whether to grant (true, the default) or deny authorization requests. */
    public void setGrant(boolean grant) {
        this.grant = grant;
    }

    private void acceptLoop() {
        try {
            while (true) {
                final Socket client = server.accept();
                clients.add(client);
                Thread reader = new Thread(() -> serve(client), "standin-client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // The server socket was closed by stop().
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            String line;
            while ((line = readLine(in)) != null) {
                JsonObject message = JsonParser.parseString(line).getAsJsonObject();
                if (message.has("len")) {
                    in.readFully(new byte[message.get("len").getAsInt()]);
                }
                received.add(line);
                if (verbose) {
                    System.out.println(name + " <- " + line);
                }
                answer(client, message.get("op").getAsString());
            }
        } catch (IOException | RuntimeException e) {
            // The link ended.
        } finally {
            clients.remove(client);
        }
    }

    private void answer(Socket client, String op) throws IOException {
        if (op.equals("auth.request")) {
            JsonObject reply = new JsonObject();
            if (grant) {
                reply.addProperty("op", "auth.granted");
                reply.addProperty("width", 1280);
                reply.addProperty("height", 720);
            } else {
                reply.addProperty("op", "auth.denied");
                reply.addProperty("reason", "REJECTED");
            }
            send(client, reply);
        }
    }

    private void send(Socket client, JsonObject message) throws IOException {
        synchronized (client) {
            OutputStream out = client.getOutputStream();
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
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

    public static void main(String[] args) throws Exception {
        String name = "StandIn-TV";
        Map<String, String> txt = null;
        String family = null;
        String type = null;
        boolean remote = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--name": name = args[++i]; break;
                case "--family": family = args[++i]; break;
                case "--type": type = args[++i]; break;
                case "--no-remote": remote = false; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        txt = defaults(name);
        if (family != null) txt.put("family", family);
        if (type != null) txt.put("type", type);
        if (!remote) txt.put("remotecontrol", "0");
        final StandInReceiver receiver = new StandInReceiver(name, txt);
        receiver.verbose = true;
        receiver.start();
        Runtime.getRuntime().addShutdownHook(new Thread(receiver::stop));
        System.out.println("Receiver '" + name + "' announced on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + receiver.getPort() + " " + receiver.txt);
        Thread.currentThread().join();
    }
}
