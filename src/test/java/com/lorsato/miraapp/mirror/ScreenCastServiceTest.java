/*
 * Runs screen mirroring end to end under Robolectric. Before each test a StandInReceiver starts
 * under a new name, the SDK's DeviceFinder finds it, and it is set on a freshly reset
 * MiteNorManager. connectFromTheGamePage taps Connect, runs the ScreenCastService that the tap
 * starts and returns the consent screen; startMirroring accepts consent and waits for frames. The
 * tests then end mirroring through the notification action, a receiver disconnect, the virtual
 * display turning off, a stop that arrives before capture starts, or declined consent, and
 * assertStopped checks that frames stop, the foreground state ends and the stream is IDLE.
 */
package com.lorsato.miraapp.mirror;

import static com.teltetix.androidkit.mitenor.DeviceFinderTest.sdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.controller.ApiManager;
import app.controller.MiteNorManager;
import app.ixralor.AppPreferences;
import app.hotspot.GameFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorsato.miraapp.MainActivity;
import com.lorsato.miraapp.R;
import com.teltetix.androidkit.mitenor.DeviceFinder;
import com.teltetix.androidkit.mitenor.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInReceiver;

/** Screen mirroring from the Game page to the stand-in receiver, on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastServiceTest {
    /**
     * Static so the count survives JUnit's new instance per test; pre-increment gives "Mirror Rx
     * 1", "Mirror Rx 2" and so on.
     */
    private static int receivers;
    private StandInReceiver receiver;
    /**
     * Set by connectFromTheGamePage, so a test that connects twice works on the second service.
     */
    private ServiceController<ScreenCastService> service;

    /** Runs the main looper, its clock moving on (the encoder's frame rate), until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so it returns at once if it already holds; otherwise
        // each pass moves the looper 40 ms, sleeps 10 ms of real time, and fails after 15 real
        // seconds.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    @Before
    public void connectTheStandInReceiver() throws Exception {
        // Clearing the static instance makes getInstance build a new manager, so no device or
        // stream state carries over from the last test.
        ReflectionHelpers.setStaticField(MiteNorManager.class, "instance", null);
        // Each test's receiver has its own name: while the phone's mDNS cache still holds the last
        // test's receiver (up to ten seconds after it leaves), a new one under its name can be missed.
        final String name = "Mirror Rx " + ++receivers;
        receiver = new StandInReceiver(name);
        receiver.start();
        // A one-element array lets the anonymous listener hand the device back; only the device
        // with this test's name is kept.
        final DeviceInfo[] found = new DeviceInfo[1];
        sdk().getDeviceFinder().addListener(new DeviceFinder.Listener() {
            @Override
            public void onDeviceAdded(DeviceFinder finder, DeviceInfo device) {
                if (device.getName().equals(name)) found[0] = device;
            }

            @Override
            public void onDeviceRemoved(DeviceFinder finder, DeviceInfo device) {
            }
        });
        sdk().getDeviceFinder().search();
        // Discovery results are delivered through the main looper, so waitFor must run it.
        waitFor(() -> found[0] != null);
        MiteNorManager.getInstance().setDeviceInfo(found[0]);
        MiteNorManager.getInstance().applyDeviceInfo(found[0]);
    }

    @After
    public void tearDown() {
        sdk().getDeviceFinder().stop();
        receiver.stop();
    }

    /** Taps Connect on the Game page and runs the service it starts; returns the consent screen. */
    private ProjectionActivity connectFromTheGamePage() throws Exception {
        AppPreferences.setStageSite("http://127.0.0.1:9/", RuntimeEnvironment.getApplication()); // the cloud: a closed port here
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof GameFragment) page.getView().findViewById(R.id.button_connect_container).performClick();
        }
        // Robolectric only records started services, so the initmirror intent is taken here and
        // run by hand as start 1.
        Intent init = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.lorsato.miraapp.mirror.initmirror", init.getAction());
        service = Robolectric.buildService(ScreenCastService.class, init).create().startCommand(0, 1);
        final Intent[] consent = new Intent[1];
        // getNextStartedActivity removes what it returns, so the lambda stores the intent the
        // moment it appears.
        waitFor(() -> (consent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // By the time the consent screen is asked for, the receiver has been sent an auth.request.
        assertTrue(receiver.getReceived().toString().contains("auth.request"));
        return Robolectric.buildActivity(ProjectionActivity.class, consent[0]).setup().get();
    }

    /** Consent OK: the service captures and sends frames until the receiver has more than ten. */
    private Notification startMirroring() throws Exception {
        ProjectionActivity projection = connectFromTheGamePage();
        // Answers the capture prompt the consent screen launched; RESULT_OK makes it start the
        // service again, and that intent is delivered below as start 2.
        shadowOf(projection).receiveResult(shadowOf(projection).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> receiver.getFrameCount() > 10);
        assertTrue(service.get().isCapturing());
        // Ten frames at the receiver and the service capturing go with the stream controller
        // reporting H264 streaming.
        assertEquals(ApiManager.ApiState.H264_STREAMING, MiteNorManager.getInstance().getStreamController().currentState());
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private void assertStopped() {
        // The first second lets a stop take effect; the frame count must then not move during a
        // second second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int frames = receiver.getFrameCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(frames, receiver.getFrameCount());
        assertFalse(service.get().isCapturing());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(ApiManager.ApiState.IDLE, MiteNorManager.getInstance().getStreamController().currentState());
    }

    @Test
    public void connectOnTheGamePageMirrorsTheScreenToTheReceiver() throws Exception {
        Notification notification = startMirroring();
        assertEquals("Screen casting", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(receiver.getReceived().toString().contains("\"op\":\"display.start\""));
        for (String line : receiver.getReceived()) {
            JsonObject message = JsonParser.parseString(line).getAsJsonObject();
            if (message.get("op").getAsString().equals("display.h264")) {
                assertEquals(1280, message.get("width").getAsInt()); // ScreenCastService's fixed frame size
                assertEquals(720, message.get("height").getAsInt());
            }
        }
    }

    @Test
    public void stopCastingInTheNotificationStopsMirroring() throws Exception {
        Notification notification = startMirroring();
        assertEquals("Stop casting", notification.actions[0].title);
        // The notification's first action is delivered as the system would when tapped, as start
        // 3.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertStopped();
    }

    @Test
    public void theReceiverOrTheDisplayTurningOffStopsMirroring() throws Exception {
        startMirroring();
        receiver.requestDisconnect();
        // The service learns of the disconnect asynchronously, so the test waits for capture to
        // end before the stricter checks.
        waitFor(() -> !service.get().isCapturing());
        assertStopped();
        // Authorization is dropped too, so the second startMirroring must go through auth.request
        // again.
        assertFalse(MiteNorManager.getInstance().getStreamController().isAuthorized());

        startMirroring();
        // Reaches the encoder's VirtualDisplay by reflection and turns its state off, which alone
        // must stop mirroring.
        ReflectionHelpers.<android.hardware.display.VirtualDisplay>getField(
                ReflectionHelpers.getField(service.get(), "encoder"), "virtualDisplay").setDisplayState(false);
        assertStopped();
    }

    @Test
    public void stopCastingBeforeTheDisplayResumesStopsMirroring() throws Exception {
        ProjectionActivity projection = connectFromTheGamePage();
        shadowOf(projection).receiveResult(shadowOf(projection).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        ScreenCastService cast = service.get();
        // Both commands arrive before the main looper runs the encoder's start.
        cast.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        cast.onStartCommand(new Intent(cast, ScreenCastService.class).setAction("com.lorsato.miraapp.mirror.stopmirror"), 0, 3);
        assertStopped();
        // Zero frames shows the queued start never sent anything.
        assertEquals(0, receiver.getFrameCount());
    }

    @Test
    public void decliningConsentSendsNothing() throws Exception {
        ProjectionActivity projection = connectFromTheGamePage();
        // A canceled result with no data must show the canceled toast and finish the consent
        // screen without starting the service.
        shadowOf(projection).receiveResult(shadowOf(projection).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(projection.getString(R.string.screen_recording_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(projection.isFinishing());
        // The initmirror intent was already taken by connectFromTheGamePage, so null here means
        // declining queued no further start.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, receiver.getFrameCount());
        assertEquals(ApiManager.ApiState.IDLE, MiteNorManager.getInstance().getStreamController().currentState());
    }
}
