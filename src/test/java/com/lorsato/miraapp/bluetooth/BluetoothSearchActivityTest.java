package com.lorsato.miraapp.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsato.miraapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.wifisetup.ConnectedDeviceFragment;
import app.wifisetup.DeviceScanFragment;
import app.wifisetup.InfoFragment;
import app.wifisetup.NetworkPickerFragment;
import app.wifisetup.WifiNetworkAdapter;
import app.wifisetup.WifiPasswordFragment;
import standin.BluetoothReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothSearchActivityTest.ShadowInsecureRfcomm.class)
public class BluetoothSearchActivityTest {
    /** Hands out Robolectric's shadowed socket for the insecure RFCOMM call too. */
    @Implements(BluetoothDevice.class)
    public static class ShadowInsecureRfcomm extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Delegates to Robolectric's shadowed secure call, so the insecure call also returns a
            // shadowed socket.
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * Kept so a test can drive the activity's lifecycle itself, as the reconnect test does.
     */
    private ActivityController<BluetoothSearchActivity> controller;
    private BluetoothSearchActivity activity;
    private BluetoothSocket socket;
    private BluetoothReceiver receiver;

    /**
     * BSSID ends in level mod 10 and the stored level is negative: network("Office", 55) gives
     * BSSID 02:00:00:00:00:05 and level -55.
     */
    private static ScanResult network(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:0" + level % 10;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        result.level = -level;
        return result;
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so it starts without prompting; the permission
        // test denies one of them itself.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The phone is on Home; the scan lists Home, Office and Cafe, and the tests choose Office
        // as row 1 and Cafe as row 2.
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Arrays.asList(network("Home", 45), network("Office", 55), network("Cafe", 65)));

        // The search page starts the screen with a plain intent.
        controller = Robolectric.buildActivity(BluetoothSearchActivity.class,
                new Intent(app, BluetoothSearchActivity.class)).setup();
        activity = controller.get();

        BluetoothDevice dongle = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(dongle).setName("Receiver-1A2B3C4D");
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:AA:CC");
        shadowOf(headset).setName("Headphones");
        // Both devices are broadcast, but connect expects a single row, so only the dongle may be
        // listed.
        for (BluetoothDevice device : Arrays.asList(headset, dongle)) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Idling delivers the two broadcasts before the tests start.
        idle();

        // Networks the receiver can reach, with the passwords it accepts; Cafe is not among them.
        Map<String, String> inRange = new HashMap<>();
        inRange.put("Home", "home-pass");
        inRange.put("Office", "office-pass");
        socket = dongle.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The receiver answers with the text connected and offers WPA2 and OPEN as its Wi-Fi
        // types.
        receiver = new BluetoothReceiver(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(),
                "connected", Arrays.asList("WPA2", "OPEN"), inRange);
        receiver.start();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        // The fragment currently in the main container, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_place);
    }

    /** Idles the main looper until the top fragment is of the given type (other threads answer). */
    private <T extends Fragment> T waitFor(Class<T> type) throws InterruptedException {
        // Up to 200 rounds of a 10 ms sleep and an idle; if the type never shows, the cast returns
        // null or throws.
        for (int i = 0; i < 200 && !type.isInstance(top()); i++) {
            Thread.sleep(10);
            idle();
        }
        return type.cast(top());
    }

    private void clickRow(int id, int position) {
        RecyclerView list = top().getView().findViewById(id);
        // Measured and laid out at 1000 by 1000 so view holders exist before one is clicked; the
        // idle after the click runs what the click posted.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps the receiver (unless its password page is open), picks a network and sends its password. */
    private void connect(int networkRow, String password) throws InterruptedException {
        // True when starting from the device list. After a failed attempt the password page is
        // still showing, so the device tap and the check for Home are skipped.
        boolean opened = !(top() instanceof WifiPasswordFragment);
        if (opened) {
            RecyclerView devices = top().getView().findViewById(R.id.devicelist);
            assertEquals(1, devices.getAdapter().getItemCount());
            clickRow(R.id.devicelist, 0);
        }
        WifiPasswordFragment page = waitFor(WifiPasswordFragment.class);
        if (opened) {
            // The page first offers the phone's current network.
            assertEquals("Home", ((TextView) page.getView().findViewById(R.id.ssid_id)).getText().toString());
        }
        // The loading dialog stays until the receiver has told its Wi-Fi types.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The picker opens the network list as its own fragment; choosing a row returns to the
        // password page with that network.
        page.getView().findViewById(R.id.ssid_picker).performClick();
        idle();
        waitFor(NetworkPickerFragment.class);
        clickRow(R.id.devicelist, networkRow);
        page = waitFor(WifiPasswordFragment.class);
        ((TextView) page.getView().findViewById(R.id.password_id)).setText(password);
        page.getView().findViewById(R.id.connectButton).performClick();
        idle();
    }

    @Test
    public void sendsTheNetworkToTheReceiverAndShowsItConnected() throws Exception {
        // Row 1 is Office, which is in range, sent with its matching password.
        connect(1, "office-pass");
        ConnectedDeviceFragment done = waitFor(ConnectedDeviceFragment.class);

        Map<String, Object> sent = receiver.getAddedNetworks().get(0);
        assertEquals("Office", sent.get("SSID"));
        assertEquals("WPA2", sent.get("authen"));
        assertEquals("office-pass", sent.get("psk"));
        assertEquals("Receiver-1A2B3C4D is connected",
                ((TextView) done.getView().findViewById(R.id.messageText)).getText().toString());
        // Done finishes the activity.
        done.getView().findViewById(R.id.doneButton).performClick();
        assertTrue(activity.isFinishing());
    }

    private String failureDialogTitle() throws InterruptedException {
        // Polls until an alert dialog exists, up to 200 rounds of 10 ms.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void showsTheFailureDialogWhenTheReceiverFailsOrSaysNothing() throws Exception {
        connect(1, "wrong-pass");
        assertEquals("Connection failed", failureDialogTitle());
        // Clearing the recorded dialogs lets the next check see only a dialog created after this
        // point.
        ShadowAlertDialog.reset();

        // Cafe is out of the receiver's range: it never answers, and after 60 s the dialog shows.
        connect(2, "cafe-pass");
        // Waits until Cafe has reached the receiver before moving the clock, so the wait under
        // test has begun.
        for (int i = 0; i < 200 && receiver.getAddedNetworks().size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals("Cafe", receiver.getAddedNetworks().get(1).get("SSID"));
        // At 59 s, one second short of the timeout, no dialog may exist; the next second must
        // bring it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Connection failed", failureDialogTitle());
    }

    @Test
    public void infoItemShowsTheInfoPage() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bluetooth_info, 0);
        idle();
        assertTrue(top() instanceof InfoFragment);
    }

    @Test
    public void leavingThePasswordPageStopsItsTimeout() throws Exception {
        connect(2, "cafe-pass");
        for (int i = 0; i < 200 && receiver.getAddedNetworks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The first back hides the loading dialog, the second leaves the page.
        activity.onBackPressed();
        // Two backs: the first hides the loading dialog, the second leaves the page.
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof DeviceScanFragment);
        // Moving the clock 61 s, past the 60 s wait, must show no failure dialog, so leaving the
        // page must have stopped the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void showsThePasswordPageWhenTheReceiverConnectsAfterTheUserLeft() throws Exception {
        // Holds the connect, so the tap below starts it but cannot finish while the activity is
        // leaving.
        shadowOf(socket).blockConnect();
        clickRow(R.id.devicelist, 0);
        // After saveInstanceState a plain fragment commit throws IllegalStateException, yet the
        // password page must still appear once the connect is released.
        controller.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(socket).unblockConnect();
        waitFor(WifiPasswordFragment.class);
        controller.start().resume();
        assertTrue(top() instanceof WifiPasswordFragment);
    }

    @Test
    public void asksForTheConnectPermissionWhenBluetoothIsAlreadyOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A fresh activity is built with BLUETOOTH_CONNECT denied; setUp's activity is replaced.
        activity = Robolectric.buildActivity(BluetoothSearchActivity.class,
                new Intent(app, BluetoothSearchActivity.class)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);

        // Once granted, the enable request (answered at once, Bluetooth being on) opens the device list.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Answers the enable-Bluetooth request with RESULT_OK, as the phone does when Bluetooth is
        // already on.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(top() instanceof DeviceScanFragment);
    }

    @Test
    public void aNewScanOfTheSameNetworksAddsNoDuplicates() {
        // Only the item count is read, so the adapter is built with a null first argument.
        WifiNetworkAdapter adapter = new WifiNetworkAdapter(null, new ArrayList<>(Arrays.asList("WPA2")));
        adapter.addResults(Arrays.asList(network("Home", 45), network("Office", 55)));
        // A second, identical scan must leave the count at 2.
        adapter.addResults(Arrays.asList(network("Home", 45), network("Office", 55)));
        assertEquals(2, adapter.getItemCount());
    }
}
