/*
 * Each test gets a new StandInReceiver and CloudStandIn, with the cloud's URL set as the stage
 * site. It also builds a PigeonDeviceInfo from a Parcel as discovery would, and either selects it
 * in MainActivity or creates an IxraLorGateway for it. Assertions read the phone's outgoing
 * JSON-RPC through sent, which scans every frame the receiver recorded. Results that arrive on
 * background threads are awaited with waitFor. The after step releases any gateway and resets the
 * MiteNorManager singleton to the demo device without authorization, so no connection carries into
 * the next test.
 */
package com.lorsato.miraapp;

import static com.teltetix.androidkit.mitenor.DeviceFinderTest.sdk;
import static com.teltetix.androidkit.mitenor.DeviceFinderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import app.controller.MiteNorManager;
import app.ixralor.AppPreferences;
import app.ixralor.IxraLorGateway;
import app.util.DeviceIdentifier;

import cloud.CloudStandIn;

import com.lorsato.miraapp.activity.SettingActivity;
import com.lorsato.miraapp.demo.DemoDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

import device.model.DeviceItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

import standin.StandInReceiver;

/** The control channel to a connected receiver and the firmware check, with stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {
    /**
     * A new instance is made in start before every test and stopped in stop after it.
     */
    private StandInReceiver receiver;
    private CloudStandIn cloud;
    private PigeonDeviceInfo device;

    @Before
    public void start() throws Exception {
        receiver = new StandInReceiver("Den TV");
        receiver.start();
        cloud = new CloudStandIn(0);
        // The app's cloud requests for this test then go to this cloud's URL.
        AppPreferences.setStageSite(cloud.getUrl(), RuntimeEnvironment.getApplication());
        // The receiver as discovery hands it on: its address, port, name and TXT values.
        Parcel parcel = Parcel.obtain();
        // A Parcel is read back in the order it was written, so this sequence has to follow the
        // order in which createFromParcel reads the fields.
        parcel.writeInt(receiver.getPort());
        parcel.writeSerializable(InetAddress.getLoopbackAddress());
        parcel.writeString("Den TV");
        parcel.writeMap(StandInReceiver.defaults("Den TV"));
        // Rewinds to the start; otherwise reading would begin after the last write.
        parcel.setDataPosition(0);
        device = PigeonDeviceInfo.CREATOR.createFromParcel(parcel);
        sdk();
    }

    @After
    public void stop() {
        // Tests that never create a gateway leave getInstance null.
        if (IxraLorGateway.getInstance() != null) {
            IxraLorGateway.getInstance().release();
        }
        // MiteNorManager is a singleton, so the selected device and authorization would otherwise
        // leak into the next test.
        MiteNorManager.getInstance().setDeviceInfo(DemoDeviceInfo.createDemo());
        MiteNorManager.getInstance().getStreamController().disconnectAuthorization();
        receiver.stop();
        cloud.stop();
    }

    /** The first JSON-RPC message the phone sent on the channel that has key (= value, if given). */
    private JSONObject sent(String key, Object value) {
        for (String line : receiver.getReceived()) {
            try {
                JSONObject message = new JSONObject(line);
                // Only frames with op "message" carry JSON-RPC, as their text field.
                if (message.optString("op").equals("message")) {
                    JSONObject rpc = new JSONObject(message.getString("text"));
                    // The value is compared with equals against the parsed field, so its type must
                    // match what the JSON parser returns; the tests pass Integer ids and String
                    // method names.
                    if (rpc.has(key) && (value == null || value.equals(rpc.get(key)))) {
                        return rpc;
                    }
                }
            } catch (Exception e) {
                // A recorded line that isn't JSON fails the test rather than being skipped.
                throw new AssertionError(e);
            }
        }
        // null means nothing matched yet, which the waitFor conditions poll on.
        return null;
    }

    @Test
    public void aConnectedReceiverAssignsTheRoleOverTheChannelAndLosesItOnTheNextDevice() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onDeviceSelected(new DeviceItem(device));
        // Waits for both the service request and the capability, which arrive separately.
        waitFor(() -> sent("method", "common.get_service") != null && device.getCapability() != null);
        // The stand-in's assign_role carries id 100: the acknowledgement echoes it.
        assertEquals(0, sent("id", 100).getInt("result"));
        assertEquals("host", sent("method", "common.get_service").getJSONObject("params").getString("role"));
        JSONObject description = sent("method", "common.set_device_description").getJSONObject("params");
        assertEquals(Build.MODEL, description.getString("hostname"));
        assertEquals(DeviceIdentifier.getUniqueIdentifier(activity), description.getString("unique_identifier"));
        // The capability is a JSON string whose host_control version must be 2.
        assertEquals(2, new JSONObject(device.getCapability()).getJSONObject("host_control").getInt("version"));
        waitFor(() -> sent("method", "heartbeat") != null);
        // Not in test mode and checked less than a day ago: the firmware panel stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.panel_firmwire_update).getVisibility());

        // Selecting the demo device must close the channel to the receiver.
        activity.onDeviceSelected(new DeviceItem(DemoDeviceInfo.createDemo()));
        waitFor(() -> !receiver.isChannelOpen());
    }

    @Test
    public void inTestModeThePanelAsksTheReceiverAndTheCloudAndCloses() throws Exception {
        // Set before the activity is built, so the selection below sees test mode.
        AppPreferences.setTestMode(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onDeviceSelected(new DeviceItem(device));
        TextView status = activity.findViewById(R.id.firmware_update_status);
        waitFor(() -> status.getText().length() > 0);
        assertEquals(activity.getString(R.string.firmware_update_status_checking), status.getText().toString());
        // While the firmware panel shows, the main pager is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.main_pager).getVisibility());
        // The stand-in reports 2.0, the cloud's latest.
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.firmware_update_up_to_date) + "\nv2.0"));

        activity.findViewById(R.id.firmware_update_panel_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.panel_firmwire_update).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_pager).getVisibility());
    }

    @Test
    public void aGatewayReleasedAtOnceEndsItsLooperThread() throws Exception {
        // Released before its looper thread may have made its handler.
        for (int i = 0; i < 3; i++) {
            // Each gateway is released at once, in three rounds, to catch a looper thread that
            // outlives an early release.
            IxraLorGateway.create(device, RuntimeEnvironment.getApplication()).release();
        }
        // getAllStackTraces lists only live threads, so the check passes when every gateway's
        // looper thread has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getClass().getName().endsWith("IxraLorGateway$LooperThread"));
        }
    }

    @Test
    public void aFirmwareCheckThatCannotReachTheCloudSaysSo() throws Exception {
        AppPreferences.setTestMode(RuntimeEnvironment.getApplication(), true);
        AppPreferences.setStageSite("http://127.0.0.1:9/", RuntimeEnvironment.getApplication()); // a closed port here
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onDeviceSelected(new DeviceItem(device));
        TextView status = activity.findViewById(R.id.firmware_update_status);
        String checking = activity.getString(R.string.firmware_update_status_checking);
        // Waits past the checking text to whatever the failed check ends on.
        waitFor(() -> status.getText().length() > 0 && !status.getText().toString().equals(checking));
        assertEquals(activity.getString(R.string.connection_failed), status.getText().toString());
    }

    @Test
    public void aBadFrameIsSkippedAndTheReceiversDisconnectClosesTheSettingsPage() throws Exception {
        // Created without MainActivity, so the channel comes up without any screen selecting the
        // device.
        IxraLorGateway.create(device, RuntimeEnvironment.getApplication());
        waitFor(() -> sent("method", "common.get_service") != null);
        SettingActivity page = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("com.lorsato.miraapp.settingpath", "about:blank")).setup().get();

        // The malformed frame is sent first; the answer to id 42 below shows that the channel kept
        // reading after it.
        receiver.sendChannelText("JSONRPC:2:{not json");
        receiver.sendChannelText("JSONRPC:2:{\"jsonrpc\":\"2.0\",\"method\":\"common.answer_request_stream\","
                + "\"params\":{\"result\":\"http://127.0.0.1/stream\"},\"id\":42}");
        waitFor(() -> sent("id", 42) != null);
        // The phone acknowledges the stream answer with result 0 under the same id.
        assertEquals(0, sent("id", 42).getInt("result"));

        // A colon inside the payload stays part of it.
        receiver.sendDisconnect(1000, "bye: now");
        waitFor(page::isFinishing);
    }

    @Test
    public void aClosedSettingsPageHearsNoLaterDisconnect() throws Exception {
        IxraLorGateway.create(device, RuntimeEnvironment.getApplication());
        waitFor(() -> sent("method", "common.get_service") != null);
        Intent start = new Intent().putExtra("com.lorsato.miraapp.settingpath", "about:blank");
        // This page is taken through destroy before the disconnect, so it must not be finished by
        // it, while the live page below is.
        SettingActivity closed = Robolectric.buildActivity(SettingActivity.class, start).setup()
                .pause().stop().destroy().get();
        SettingActivity page = Robolectric.buildActivity(SettingActivity.class, start).setup().get();

        receiver.sendDisconnect(1000, "bye");
        waitFor(page::isFinishing);
        assertFalse(closed.isFinishing());
    }
}
