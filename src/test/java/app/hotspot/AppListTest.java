/*
 * Drives MainActivity under Robolectric with the stage site pointed first at an unreachable
 * address and then at a CloudStandIn server. It checks AppListFragment's rows, what each tap
 * starts, and that DlnaAppList picks up the server's list. State is shared across tests: the stage
 * site lives in AppPreferences and DlnaAppList is a singleton, so one test clears its static
 * instance before and after use. The last test calls CryptoUtils.launchApp directly for a package
 * that has no launcher activity.
 */
package app.hotspot;

import static com.teltetix.androidkit.mitenor.DeviceFinderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ixralor.AppPreferences;
import app.ixralor.DlnaAppList;
import cloud.CloudStandIn;

import com.lorsato.miraapp.MainActivity;
import com.lorsato.miraapp.R;

import g2.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import ui.appList.AppInfo;

/** The supported-apps list: the raw list until the cloud's arrives, and the dialog that lists it. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    @Test
    public void theDialogListsTheRawAppsLaunchesOrSendsToTheStoreAndTheCloudListReplacesThem() throws Exception {
        // The cloud is a closed port of this machine: the raw lists stay.
        AppPreferences.setStageSite("http://127.0.0.1:9/", RuntimeEnvironment.getApplication());
        // The activity is built after the stage site is set, so it starts against the unreachable
        // address.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Only the player package gets a launchable activity in the shadow package manager, so its
        // row counts as installed and the Photos app does not.
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        packages.addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(player, launcher);

        AppListFragment dialog = new AppListFragment();
        dialog.show(activity.getSupportFragmentManager(), "DLNA");
        // Idling the main looper lets the dialog's show transaction and view creation run.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) dialog.getView();
        // A RecyclerView in a test lays out no children until it is measured and laid out by hand;
        // the exact 1080 width and the at-most 1920 height give it room for the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        assertEquals("Photos", ((TextView) list.getChildAt(0).findViewById(R.id.app_name)).getText().toString());

        // Row 0, Photos, has no installed package, so tapping it sends the user to its store page.
        list.getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.photos",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // A phone with no store app: the install tap opens nothing and the list stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an activity that nothing resolves fail; the finally
        // turns it back off so later steps and tests are not affected.
        try {
            list.getChildAt(0).performClick();
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
        // The failed start queued no intent, and the earlier store intent was already taken off
        // the queue.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Row 1 is the registered player: tapping it starts its launcher component.
        list.getChildAt(1).performClick();
        assertEquals(player, shadowOf(activity).getNextStartedActivity().getComponent());
        // The info view inside the row opens the player's help page instead of the app.
        list.getChildAt(1).findViewById(R.id.appLaunchInfo).performClick();
        assertEquals("http://localhost/help/player.html", shadowOf(activity).getNextStartedActivity().getDataString());

        CloudStandIn cloud = new CloudStandIn(0);
        try {
            AppPreferences.setStageSite(cloud.getUrl(), activity);
            // A second activity is built after the stage site changes, so its startup goes to the
            // CloudStandIn server.
            Robolectric.buildActivity(MainActivity.class).setup();
            // waitFor polls until the singleton's first app is Videos and the raw JSON saved in
            // the mirascreen preferences mentions Music.
            waitFor(() -> ((AppInfo) DlnaAppList.getInstance(activity).getSupportedApps().get(0)).getAppName().equals("Videos")
                    && activity.getSharedPreferences("mirascreen", Context.MODE_PRIVATE).getString("mirascreen", "").contains("Music"));
        } finally {
            // Stopping the server in finally keeps it from outliving a failed wait.
            cloud.stop();
        }
    }

    @Test
    public void aStoredListWithNoKeysListsNoApps() {
        // The list keeps the first context it is given: this test's own, and none for the next.
        ReflectionHelpers.setStaticField(DlnaAppList.class, "instance", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // An empty JSON object has no keys for any app, so the parsed list must be empty rather
        // than an error.
        DlnaAppList.saveDlnaJson(activity, "{}");
        try {
            assertEquals(0, DlnaAppList.getInstance(activity).getSupportedApps().size());
        } finally {
            ReflectionHelpers.setStaticField(DlnaAppList.class, "instance", null);
        }
    }

    @Test
    public void launchingAnAppWithoutALauncherStartsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // com.example.service has no launcher activity here, so launchApp finds nothing to start.
        CryptoUtils.launchApp(activity, "com.example.service");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
