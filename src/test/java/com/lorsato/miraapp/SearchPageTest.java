package com.lorsato.miraapp;

import static com.teltetix.androidkit.mitenor.DeviceFinderTest.sdk;
import static com.teltetix.androidkit.mitenor.DeviceFinderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsato.miraapp.demo.DemoDeviceInfo;
import com.teltetix.androidkit.mitenor.AuthorizationApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.controller.MiteNorManager;
import app.ixralor.AppPreferences;
import standin.StandInReceiver;

/** The search page with stand-in receivers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {
    /**
     * Every receiver made through receiver(), kept so tearDown can stop them all.
     */
    private final List<StandInReceiver> receivers = new ArrayList<>();

    private StandInReceiver receiver(String name, String family) throws Exception {
        Map<String, String> txt = StandInReceiver.defaults(name);
        txt.put("family", family);
        StandInReceiver receiver = new StandInReceiver(name, txt);
        // Started before the activity launches, so it is already advertising when the search runs.
        receiver.start();
        receivers.add(receiver);
        return receiver;
    }

    @After
    public void tearDown() {
        // The manager singleton outlives each activity, so the current device is set back to the
        // demo device here.
        MiteNorManager.getInstance().setDeviceInfo(DemoDeviceInfo.createDemo());
        MiteNorManager.getInstance().getStreamController().disconnectAuthorization();
        sdk().getDeviceFinder().stop();
        for (StandInReceiver receiver : receivers) {
            receiver.stop();
        }
    }

    private static MainActivity launch() {
        // Called only for its effect; the returned SDK is dropped.
        sdk();
        // The cloud, where a picked receiver's pairing is posted, is a closed port of this machine.
        AppPreferences.setStageSite("http://127.0.0.1:9/", RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The rows of the device list, laid out, by title. */
    private static List<View> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.device_recycler);
        // A RecyclerView creates child rows only during layout, so it is measured and laid out at
        // 1080 by 1920 first; rows that do not fit in that area are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Returns the first row whose title equals the given text, or null if none does; each call
     * lays the list out again.
     */
    private static View row(MainActivity activity, String title) {
        for (View row : rows(activity)) {
            if (((TextView) row.findViewById(R.id.titleView)).getText().toString().equals(title)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void searchListsSupportedReceiversAndTheTappedOneBecomesTheCurrentDevice() throws Exception {
        receiver("Living Room", "mirascreen");
        receiver("Other Brand", "other");
        MainActivity activity = launch();
        // Before any search the list already holds one row, the phone's own, titled with
        // Build.MODEL as the next assertions show.
        assertEquals(1, rows(activity).size());

        activity.findViewById(R.id.search_start_button).performClick();
        waitFor(() -> row(activity, "Living Room") != null);
        assertEquals(Build.MODEL, ((TextView) rows(activity).get(0).findViewById(R.id.titleView)).getText().toString());
        // The subtitle is the address in parentheses followed by a version: the loopback address,
        // then 1.0.0.
        assertEquals("(" + InetAddress.getLoopbackAddress().getHostAddress() + ")1.0.0",
                ((TextView) row(activity, "Living Room").findViewById(R.id.subtitleView)).getText().toString());
        // The receiver of family other is left out while test mode is off.
        assertNull(row(activity, "Other Brand"));

        // A tap makes the row's receiver the current device and puts the check drawable on that
        // row.
        row(activity, "Living Room").performClick();
        assertEquals("Living Room", MiteNorManager.getInstance().getDeviceInfo().getName());
        assertNotNull(((ImageView) row(activity, "Living Room").findViewById(R.id.checkView)).getDrawable());

        final List<String> answers = new ArrayList<>();
        // A request sized 0 by 0 must be granted at 1280 by 720; a denial only adds the string
        // denied, so the wait below is never met.
        MiteNorManager.getInstance().getStreamController().requestAuthorizationFor(new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsGranted(AuthorizationApi source, int width, int height) {
                answers.add("granted " + width + "x" + height);
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi source, DeniedReason reason) {
                answers.add("denied");
            }
        }, 0, 0);
        waitFor(() -> answers.contains("granted 1280x720"));
        assertTrue(MiteNorManager.getInstance().getStreamController().isAuthorized());
    }

    @Test
    public void inTestModeReceiversOfOtherFamiliesAreListedToo() throws Exception {
        receiver("Test Mode Rx", "other");
        MainActivity activity = launch();
        // commit writes at once, so test mode is on before the search starts;
        // invalidateOptionsMenu then rebuilds the menu.
        activity.getSharedPreferences("miraapp.preference", Context.MODE_PRIVATE).edit().putBoolean("pref_test_mode", true).commit();
        activity.invalidateOptionsMenu();

        activity.findViewById(R.id.search_start_button).performClick();
        waitFor(() -> row(activity, "Test Mode Rx") != null);
    }

    @Test
    public void aQrResultNamingAReceiverSearchesForItAndSelectsIt() throws Exception {
        receiver("QR Rx", "mirascreen");
        MainActivity activity = launch();

        // Delivers a result naming the receiver under the key qrcode.result.key, with 4076 as the
        // request code.
        activity.onActivityResult(4076, Activity.RESULT_OK, new Intent().putExtra("qrcode.result.key", "QR Rx"));
        waitFor(() -> "QR Rx".equals(MiteNorManager.getInstance().getDeviceInfo().getName()));
        // Choosing a receiver by QR must leave TargetDeviceSSID empty or unset.
        assertFalse(activity.getSharedPreferences("com.lorsato.miraapp", Context.MODE_PRIVATE).getString("TargetDeviceSSID", "").length() > 0);
    }
}
