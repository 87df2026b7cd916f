// Stand-in for a receiver, a TV device these machines lack. It announces itself over mDNS on this
// machine's loopback address as the casting SDK's own receiver kind (service type
// _ezdisplay._tcp) with the TXT values the app filters on (name, deviceid, srcvers, family, type,
// remotecontrol, webroot), and answers the SDK's wire protocol on the port it announces: one JSON
// object per line with an "op" field, a "len" field meaning that many raw bytes follow. It grants
// authorization and keeps every message it gets, so that tests can check what the phone sent.
// On the device control channel (the "message" link, JSON-RPC 2.0 in
// "JSONRPC:2:<json>" frames) it assigns a role on connect, answers heartbeats, get_service,
// get_ota_config and the device description, and can send disconnect. It counts the H.264 frames of
// screen mirroring and can ask the phone to end mirroring (requestDisconnect).
// Its media player plays what it is told on a clock that runs while playing (one media second
// per tick, 1 s by default): each item lasts the "duration" its playlist entry gives, else a fixed
// length (--length, 30 s by default); it reports start, duration, time, pause and stop, and walks
// a whole playlist itself (next, jump, close), reporting each item. Announced with --no-playlist
// it leaves playlists to the phone.
// Run: java standin.StandInReceiver [--name N] [--family F] [--type T] [--no-remote] [--firmware V]
// [--no-playlist] [--length S] (runs until stopped; a line "disconnect" on its input sends disconnect).
package standin;

import com.google.gson.JsonArray;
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
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class StandInReceiver {
    public static final String SERVICE_TYPE = "_ezdisplay._tcp.local.";

    private final String name;
    private final Map<String, String> txt;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<Socket> displayLinks = new CopyOnWriteArrayList<>();
    private final AtomicInteger frames = new AtomicInteger();
    private volatile boolean grant = true;
    private volatile boolean verbose;
    private JmDNS jmdns;
    private ServerSocket server;
    private volatile Map<String, String> hotspot = new LinkedHashMap<>();

    // The media player: the link it reports on, what it plays, its clock, volume and playlist.
    private final Object media = new Object();
    private ScheduledExecutorService mediaClock;
    private volatile long tickMillis = 1000;
    private volatile int itemLength = 30;
    private Socket mediaClient;
    private String mediaState = "STOPPED";
    private String mediaTitle;
    private long position;
    private long duration;
    private int volume = 50;
    private JsonArray playlist;
    private int playlistIndex = -1;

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
            if (mediaClock != null) {
                mediaClock.shutdownNow();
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

    /** How many H.264 frames of screen mirroring have arrived. */
    public int getFrameCount() {
        return frames.get();
    }

    /** Asks the phone, on each display link, to end displaying (as the TV's own stop does). */
    public void requestDisconnect() throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("op", "display.disconnect");
        for (Socket link : displayLinks) {
            send(link, message);
        }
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
                if (line.startsWith("GET ")) {
                    answerHttp(client, line, in);
                    return;
                }
                JsonObject message = JsonParser.parseString(line).getAsJsonObject();
                if (message.has("len")) {
                    in.readFully(new byte[message.get("len").getAsInt()]);
                }
                received.add(line);
                boolean frame = message.get("op").getAsString().equals("display.h264");
                int count = frame ? frames.incrementAndGet() : frames.get();
                if ("display".equals(message.has("api") ? message.get("api").getAsString() : null)) {
                    displayLinks.add(client);
                }
                if (verbose && !frame) {
                    System.out.println(name + " <- " + line);
                } else if (verbose && count % 100 == 1) {
                    System.out.println(name + " frames: " + count);
                }
                answer(client, message.get("op").getAsString());
                answerChannel(client, message);
                answerMedia(client, message);
            }
        } catch (IOException | RuntimeException e) {
            // The link ended.
        } finally {
            clients.remove(client);
            displayLinks.remove(client);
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

    /** The media player's length of an item without a duration of its own, in seconds. */
    public void setItemLength(int seconds) {
        itemLength = seconds;
    }

    /** How long one media second lasts on the player's clock. */
    public void setTickMillis(long millis) {
        tickMillis = millis;
    }

    /** PLAYING, PAUSED or STOPPED. */
    public String getMediaState() {
        synchronized (media) {
            return mediaState;
        }
    }

    public String getMediaTitle() {
        synchronized (media) {
            return mediaTitle;
        }
    }

    public long getMediaPosition() {
        synchronized (media) {
            return position;
        }
    }

    /** The playlist item playing, -1 without a playlist. */
    public int getPlaylistIndex() {
        synchronized (media) {
            return playlist != null ? playlistIndex : -1;
        }
    }

    public int getVolume() {
        synchronized (media) {
            return volume;
        }
    }

    private void answerMedia(Socket client, JsonObject message) throws IOException {
        String op = message.get("op").getAsString();
        if (!op.startsWith("media.") && !op.startsWith("playlist.")) {
            return;
        }
        synchronized (media) {
            mediaClient = client;
            if (mediaClock == null) {
                mediaClock = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "standin-media-clock");
                    t.setDaemon(true);
                    return t;
                });
                mediaClock.scheduleAtFixedRate(this::tick, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
            }
            switch (op) {
                case "media.play":
                    playlist = null;
                    load(message.has("title") ? message.get("title").getAsString() : null,
                            message.has("start") ? message.get("start").getAsLong() : 0, itemLength);
                    break;
                case "media.pause":
                    if (mediaState.equals("PLAYING")) {
                        mediaState = "PAUSED";
                        sendMedia("media.paused", null, 0);
                    }
                    break;
                case "media.resume":
                    if (mediaState.equals("PAUSED")) {
                        mediaState = "PLAYING";
                        sendMedia("media.started", null, 0);
                    }
                    break;
                case "media.seek":
                    position = Math.max(0, Math.min(duration, message.get("position").getAsLong()));
                    sendMedia("media.time", "time", position);
                    break;
                case "media.stop":
                    stopMedia("LOCAL");
                    break;
                case "media.volume":
                    volume = Math.max(0, Math.min(100, volume + message.get("step").getAsInt()));
                    break;
                case "playlist.play":
                    JsonObject json = JsonParser.parseString(message.get("json").getAsString()).getAsJsonObject();
                    playlist = json.getAsJsonArray("playlist");
                    playItem(json.has("start_index") ? json.get("start_index").getAsInt() : 0);
                    break;
                case "playlist.jump":
                    playItem(message.get("index").getAsInt());
                    break;
                case "playlist.next":
                    playItem(playlistIndex + 1);
                    break;
                case "playlist.close":
                    playlist = null;
                    stopMedia("LOCAL");
                    break;
                default:
                    break;
            }
        }
    }

    /** Moves to the playlist's item at index, when there is one. */
    private void playItem(int index) throws IOException {
        if (playlist == null || index < 0 || index >= playlist.size()) {
            return;
        }
        playlistIndex = index;
        JsonObject item = playlist.get(index).getAsJsonObject();
        sendMedia("playlist.item", "index", index);
        load(item.has("title") ? item.get("title").getAsString() : null,
                0, item.has("duration") ? item.get("duration").getAsInt() : itemLength);
    }

    private void load(String title, long start, long length) throws IOException {
        mediaTitle = title;
        duration = length;
        position = Math.max(0, start);
        mediaState = "PLAYING";
        sendMedia("media.duration", "duration", duration);
        sendMedia("media.started", null, 0);
    }

    private void stopMedia(String cause) throws IOException {
        if (!mediaState.equals("STOPPED")) {
            mediaState = "STOPPED";
            JsonObject stopped = new JsonObject();
            stopped.addProperty("op", "media.stopped");
            stopped.addProperty("cause", cause);
            send(mediaClient, stopped);
        }
    }

    /** One media second passes while playing; at an item's end the playlist moves on, or playback stops. */
    private void tick() {
        synchronized (media) {
            try {
                if (!mediaState.equals("PLAYING")) {
                    return;
                }
                position++;
                sendMedia("media.time", "time", position);
                if (position >= duration) {
                    if (playlist != null && playlistIndex < playlist.size() - 1) {
                        playItem(playlistIndex + 1);
                    } else {
                        stopMedia("REMOTE");
                        if (playlist != null) {
                            sendMedia("playlist.ended", null, 0);
                        }
                    }
                }
            } catch (IOException e) {
                // The link is gone; the clock goes on for the next one.
            }
        }
    }

    private void sendMedia(String op, String key, long value) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("op", op);
        if (key != null) {
            message.addProperty(key, value);
        }
        send(mediaClient, message);
    }

    /** What set_hotspot_ap.cgi was last sent (ssid, psk as sent), empty before that. */
    public Map<String, String> getHotspotConfig() {
        return hotspot;
    }

    /**
     * The receiver's web root on the same port: cgi-bin/set_hotspot_ap.cgi keeps its ssid and psk
     * (applied at the next restart) and answers OK; any other path is not found.
     */
    private void answerHttp(Socket client, String requestLine, InputStream in) throws IOException {
        String header;
        while ((header = readLine(in)) != null && !header.trim().isEmpty()) {
            // The request's headers are not needed.
        }
        URI uri = URI.create(requestLine.split(" ")[1]);
        boolean found = uri.getPath().equals("/cgi-bin/set_hotspot_ap.cgi");
        if (found) {
            Map<String, String> sent = new LinkedHashMap<>();
            for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                sent.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            hotspot = sent;
            if (verbose) {
                System.out.println(name + " <- hotspot " + sent);
            }
        }
        String body = found ? "OK" : "Not Found";
        OutputStream out = client.getOutputStream();
        out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
        out.flush();
        client.close();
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
        String firmware = null;
        boolean playlistSupport = true;
        int length = 30;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--name": name = args[++i]; break;
                case "--family": family = args[++i]; break;
                case "--type": type = args[++i]; break;
                case "--no-remote": remote = false; break;
                case "--firmware": firmware = args[++i]; break;
                case "--no-playlist": playlistSupport = false; break;
                case "--length": length = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        txt = defaults(name);
        if (family != null) txt.put("family", family);
        if (type != null) txt.put("type", type);
        if (!remote) txt.put("remotecontrol", "0");
        if (!playlistSupport) txt.put("playlist", "0");
        final StandInReceiver receiver = new StandInReceiver(name, txt);
        receiver.setItemLength(length);
        receiver.verbose = true;
        if (firmware != null) receiver.setFirmwareVersion(firmware);
        receiver.start();
        Runtime.getRuntime().addShutdownHook(new Thread(receiver::stop));
        System.out.println("Receiver '" + name + "' announced on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + receiver.getPort() + " " + receiver.txt);
        java.io.BufferedReader input = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.trim().equals("disconnect")) receiver.sendDisconnect(1000, "Disconnected by the receiver");
        }
        Thread.currentThread().join();
    }

    // The device control channel: the link whose hello names the "message" Api.

    private static final int CHANNEL = 6;
    private volatile Socket channel;
    private volatile String firmwareVersion = "2.0";
    private int nextChannelId = 100;

    /** The firmware version get_ota_config reports (the cloud stand-in's latest is 2.0). */
    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    /** Whether the phone's control channel is connected. */
    public boolean isChannelOpen() {
        Socket link = channel;
        return link != null && clients.contains(link);
    }

    /** Sends text as it stands (normally a "JSONRPC:2:<json>" frame) over the control channel. */
    public void sendChannelText(String text) throws IOException {
        if (channel == null) {
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("op", "message");
        message.addProperty("channel", CHANNEL);
        message.addProperty("text", text);
        send(channel, message);
    }

    /** Tells the phone the receiver ends the session (common.disconnect, a notification). */
    public void sendDisconnect(int reason, String text) throws IOException {
        JsonObject params = new JsonObject();
        params.addProperty("reason", reason);
        params.addProperty("message", text);
        sendRpc("common.disconnect", params, null);
    }

    private void sendRpc(String method, JsonObject params, Integer id) throws IOException {
        JsonObject rpc = new JsonObject();
        rpc.addProperty("jsonrpc", "2.0");
        rpc.addProperty("method", method);
        if (params != null) rpc.add("params", params);
        if (id != null) rpc.addProperty("id", id);
        sendChannelText("JSONRPC:2:" + rpc);
    }

    private void answerChannel(Socket client, JsonObject message) throws IOException {
        String op = message.get("op").getAsString();
        if (op.equals("hello") && message.has("api") && message.get("api").getAsString().equals("message")) {
            channel = client;
            JsonObject params = new JsonObject();
            params.addProperty("role", "host");
            sendRpc("common.assign_role", params, nextChannelId++);
        } else if (op.equals("message") && client == channel) {
            JsonObject rpc = JsonParser.parseString(message.get("text").getAsString()).getAsJsonObject();
            String method = rpc.has("method") ? rpc.get("method").getAsString() : "";
            JsonObject params = rpc.has("params") ? rpc.getAsJsonObject("params") : new JsonObject();
            JsonObject result = new JsonObject();
            switch (method) {
                case "heartbeat":
                    sendRpc("heartbeat", null, null);
                    return;
                case "common.get_service":
                    JsonArray services = new JsonArray();
                    for (String api : new String[] {"authorization", "display", "media", "message"}) services.add(api);
                    result.add("role", params.get("role"));
                    result.add("services", services);
                    break;
                case "common.get_ota_config":
                    JsonObject content = new JsonObject();
                    content.addProperty("vendor", "standin");
                    content.addProperty("firmware_version", firmwareVersion);
                    content.addProperty("mac_address", txt.get("deviceid").replaceAll("(..)(?!$)", "$1:"));
                    result.add("content", content);
                    break;
                case "common.get_device_description":
                case "common.set_device_description":
                    JsonObject hostControl = new JsonObject();
                    hostControl.addProperty("version", 2);
                    JsonObject capability = new JsonObject();
                    capability.add("host_control", hostControl);
                    result.addProperty("name", name);
                    result.add("capability", capability);
                    break;
                default:
                    return; // the phone's answers to the receiver's requests are only recorded
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("jsonrpc", "2.0");
            answer.add("result", result);
            answer.add("id", rpc.get("id"));
            sendChannelText("JSONRPC:2:" + answer);
        }
    }
}
