/*
 * Robolectric tests that run the SDK's discovery, connection and authorization end to end against
 * StandInReceiver instances on loopback, using real sockets while the test advances the main
 * looper by hand. waitFor drives the looper and polls a condition. sdk() gives every test the one
 * shared SDK, initialised again on each call. receiver() starts a receiver and records it, so
 * tearDown stops it together with the finder. Each test first finds its receiver by name through
 * find(), then checks what discovery reported or how an API behaves against it.
 */
package com.teltetix.androidkit.mitenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInReceiver;

/** The SDK's discovery, connection and authorization against stand-in receivers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFinderTest {
    /**
     * Listener callbacks in the order they were delivered, written as "added X" or "removed X".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every receiver started by the current test, so that tearDown can stop them all.
     */
    private final List<StandInReceiver> receivers = new ArrayList<>();

    /** Runs the main looper, its clock keeping pace, until the condition holds (15 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one that already holds returns at once.
        // Each pass advances the looper clock by 20 ms and sleeps 20 ms of real time, keeping the
        // two clocks roughly together while background threads work.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /** The shared SDK, created and initialised as the start-up does. */
    public static MiteNorSdk sdk() {
        // The new SDK is not stored here, so this relies on its constructor making itself the
        // shared SDK. init runs on every call, including for an SDK that already exists.
        if (MiteNorSdk.getSharedSdk() == null) {
            new MiteNorSdk(RuntimeEnvironment.getApplication(), "", "");
        }
        MiteNorSdk.getSharedSdk().init(null, null);
        return MiteNorSdk.getSharedSdk();
    }

    StandInReceiver receiver(String name) throws Exception {
        StandInReceiver receiver = new StandInReceiver(name);
        receiver.start();
        receivers.add(receiver);
        return receiver;
    }

    @After
    public void tearDown() {
        // The finder belongs to the shared SDK, which outlives this test, so it is stopped here
        // explicitly.
        sdk().getDeviceFinder().stop();
        for (StandInReceiver receiver : receivers) {
            receiver.stop();
        }
    }

    /**
     * Adds a listener that records every add and remove and keeps the device whose name matches,
     * then starts a search and waits until that device has been seen.
     */
    private DeviceInfo find(DeviceFinder finder, String name) throws InterruptedException {
        final DeviceInfo[] found = new DeviceInfo[1];
        finder.addListener(new DeviceFinder.Listener() {
            @Override
            public void onDeviceAdded(DeviceFinder f, DeviceInfo device) {
                // Callbacks must arrive on the main thread, or the assertion fails the test.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                events.add("added " + device.getName());
                if (device.getName().equals(name)) {
                    found[0] = device;
                }
            }

            @Override
            public void onDeviceRemoved(DeviceFinder f, DeviceInfo device) {
                events.add("removed " + device.getName());
            }
        });
        finder.search();
        waitFor(() -> found[0] != null);
        return found[0];
    }

    @Test
    public void findsAReceiverOnLoopbackReportsItAgainOnANewSearchAndSeesItLeave() throws Exception {
        StandInReceiver receiver = receiver("Finder Rx");
        DeviceFinder finder = sdk().getDeviceFinder();

        PigeonDeviceInfo device = (PigeonDeviceInfo) find(finder, "Finder Rx");
        // The reported address, port and TXT values must match the receiver's own.
        assertEquals(InetAddress.getLoopbackAddress(), device.getIpAddress());
        assertEquals(receiver.getPort(), device.getPort());
        assertEquals("mirascreen", device.getParameter("family"));
        assertEquals("1.0.0", device.getParameter("srcvers"));
        assertTrue(device.supportsRemoteControl());

        // After a stop and a fresh search the same receiver must be reported as added again, and
        // stopping the receiver must then produce a removal.
        finder.stop();
        events.clear();
        finder.search();
        waitFor(() -> events.contains("added Finder Rx"));

        receiver.stop();
        waitFor(() -> events.contains("removed Finder Rx"));
    }

    @Test
    public void aReceiverThatRefusesDeniesTheAuthorization() throws Exception {
        StandInReceiver receiver = receiver("Auth Rx");
        // With grant turned off the receiver refuses, so the listener must get only
        // authorizationIsDenied, with REJECTED.
        receiver.setGrant(false);
        DeviceInfo device = find(sdk().getDeviceFinder(), "Auth Rx");
        final List<String> answers = new ArrayList<>();

        AuthorizationApi api = new AuthorizationApiBuilder(sdk(), device).setAuthorizationListener(new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsGranted(AuthorizationApi source, int width, int height) {
                answers.add("granted");
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi source, DeniedReason reason) {
                answers.add("denied " + reason);
            }
        }).build();
        api.connect();
        api.requestToDisplay(0, 0);
        waitFor(() -> !answers.isEmpty());
        assertEquals("[denied REJECTED]", answers.toString());
        // The first message the receiver got must be the authorization call carrying
        // "api":"authorization".
        assertTrue(receiver.getReceived().get(0).contains("\"api\":\"authorization\""));
        api.disconnect();
    }

    @Test
    public void aReceiverThatIsGoneFailsTheConnection() throws Exception {
        StandInReceiver receiver = receiver("Gone Rx");
        DeviceInfo device = find(sdk().getDeviceFinder(), "Gone Rx");
        // The receiver is stopped after discovery, so connecting to its reported address must fail
        // and pass an exception to the connection manager.
        receiver.stop();
        final List<Exception> failures = new ArrayList<>();

        Api api = new DisplayApiBuilder(sdk(), device).setConnectionManager((source, e) -> failures.add(e)).build();
        api.connect();
        waitFor(() -> !failures.isEmpty());
        assertFalse(((TrackableApi) api).isConnected());
    }
}
