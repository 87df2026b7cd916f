/*
 * Robolectric test of CastPlaylistPlayer stepping through a playlist itself on a receiver whose
 * TXT record says it does not play playlists. A JDK HttpServer serves the pages some items point
 * to, and a StandInReceiver plays media and records every message. select makes that receiver the
 * app's current device through MiteNorManager. The test then checks the items reported, the toast
 * for a failed page, the URLs sent in media.play, and the receiver's final state. receiver, select
 * and reset are public static so other tests can reuse them.
 */
package player2;

import static com.teltetix.androidkit.mitenor.DeviceFinderTest.sdk;
import static com.teltetix.androidkit.mitenor.DeviceFinderTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Parcel;

import com.lorsato.miraapp.demo.DemoDeviceInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.media.item.MediaItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.controller.MiteNorManager;
import player.control.PlayerEventListener;
import playlist.PlaylistResponse;
import standin.StandInReceiver;

/** The phone walking a playlist item by item on a receiver that leaves playlists to it. */
@RunWith(RobolectricTestRunner.class)
public class CastPlaylistPlayerTest {
    /**
     * Both are created inside the test and stopped in tearDown.
     */
    private StandInReceiver receiver;
    private HttpServer pages;

    /** A started stand-in receiver whose media clock runs a media second per tick. */
    public static StandInReceiver receiver(String name, boolean playsPlaylists, int itemLength, long tickMillis) throws IOException {
        Map<String, String> txt = StandInReceiver.defaults(name);
        // A playlist value of 0 in the TXT record marks a receiver that does not play playlists
        // itself.
        if (!playsPlaylists) {
            txt.put("playlist", "0");
        }
        StandInReceiver receiver = new StandInReceiver(name, txt);
        receiver.setItemLength(itemLength);
        receiver.setTickMillis(tickMillis);
        receiver.start();
        return receiver;
    }

    /** The receiver as discovery reports it (address, port, name and TXT values of its record), made current as the app selects it. */
    public static PigeonDeviceInfo select(StandInReceiver receiver, String name, boolean playsPlaylists) {
        // The TXT map is built the same way as in receiver(), so the device matches what the
        // receiver advertises.
        Map<String, String> txt = StandInReceiver.defaults(name);
        if (!playsPlaylists) {
            txt.put("playlist", "0");
        }
        // The values are written in the order port, address, name, TXT map, which must be the
        // order PigeonDeviceInfo.CREATOR reads them; setDataPosition(0) rewinds the parcel before
        // reading.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(receiver.getPort());
        parcel.writeSerializable(InetAddress.getLoopbackAddress());
        parcel.writeString(name);
        parcel.writeMap(txt);
        parcel.setDataPosition(0);
        PigeonDeviceInfo device = PigeonDeviceInfo.CREATOR.createFromParcel(parcel);
        // The shared SDK must exist before the manager is reset and given the device.
        sdk();
        reset();
        MiteNorManager.getInstance().setDeviceInfo(device);
        MiteNorManager.getInstance().applyDeviceInfo(device);
        return device;
    }

    /** Leaves the shared controller as the app starts: the old one's links closed, a new one with the demo device. */
    public static void reset() {
        // These calls must run before the static field is cleared, because afterwards getInstance
        // would no longer return the controller that holds the links.
        MiteNorManager.getInstance().getStreamController().releasePlayer();
        MiteNorManager.getInstance().getStreamController().disconnectAuthorization();
        ReflectionHelpers.setStaticField(MiteNorManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        reset();
        receiver.stop();
        pages.stop(0);
    }

    /**
     * Sends the UTF-8 byte count as the length, then closes the exchange to end the response.
     */
    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void walksMediaItemsAndJsonPagesSkipsAFailedPageShowsAPageToCastAndEndsAfterTheLast() throws Exception {
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // No context is created for /missing, so the server answers 404 for it.
        pages.createContext("/single.json", e -> respond(e, "{\"src\":\"two.mp4\",\"title\":\"Two\"}"));
        pages.createContext("/article.html", e -> respond(e, "<html><body>a page with a video</body></html>"));
        pages.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + pages.getAddress().getPort();
        // The receiver does not play playlists, its items are 2 media seconds long, and it ticks
        // every 50 ms.
        receiver = receiver("Walk Rx", false, 2, 50);
        select(receiver, "Walk Rx", false);
        Context context = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();

        CastPlaylistPlayer player = new CastPlaylistPlayer(context, MiteNorManager.getInstance().getDeviceInfo(), null);
        // Item 1 plays one.mp4 directly, item 2's page is JSON naming two.mp4, item 3's page
        // returns 404, and item 4's page is HTML.
        player.loadPlaylistFromJson(context, "{\"playlist\":["
                + "{\"src\":\"one.mp4\",\"page\":\"one\",\"title\":\"One\",\"type\":\"video\",\"index\":\"1\"},"
                + "{\"page\":\"" + base + "/single.json\",\"title\":\"Two page\",\"index\":\"2\"},"
                + "{\"page\":\"" + base + "/missing\",\"title\":\"Three\",\"index\":\"3\"},"
                + "{\"page\":\"" + base + "/article.html\",\"title\":\"Four\",\"index\":\"4\"}],\"start_index\":0}");
        player.setListener(new PlayerEventListener() {
            // onStart is recorded as end, and the expected list has it only after the last item.
            public void onStart() {
                events.add("end");
            }

            public void onStatus(PlaylistResponse response) {
            }

            public void onItemChanged(MediaItem item, int index) {
                events.add(index + " " + item.getTitle());
            }

            public void onStop() {
            }
        });
        player.jumpTo(0);

        // Expected result: the 404 page at index 2 is missing from the reported items and shows a
        // toast with its code and URL. The HTML page at index 3 is reported, but only the two
        // media URLs reach the receiver in media.play.
        waitFor(() -> events.contains("end"));
        assertEquals("[0 One, 1 Two, 3 Four 4, end]", events.toString());
        assertEquals("404:" + base + "/missing", ShadowToast.getTextOfLatestToast());
        List<String> plays = new ArrayList<>();
        for (String message : receiver.getReceived()) {
            if (message.contains("\"media.play\"")) {
                // The regex keeps only the value of the url field from each media.play message.
                plays.add(message.replaceAll(".*\"url\":\"([^\"]*)\".*", "$1"));
            }
        }
        assertEquals("[one.mp4, two.mp4]", plays.toString());
        // After the last item the receiver's media state must be STOPPED.
        assertEquals("STOPPED", receiver.getMediaState());
    }
}
