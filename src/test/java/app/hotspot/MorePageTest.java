/*
 * Tests the More page, a SettingsFragment inside MainActivity, against a CloudStandIn server that
 * each test starts fresh and registers as the stage site before any activity is built. more()
 * builds the activity, moves the pager to its last page and keeps the fragment in a field that
 * click() then uses, so click() needs more() to have run first. The tests cover the preference
 * list, the FAQ viewer's back and forward bar, push toggling, the hidden stage picker, the unread
 * badge and the hotspot dialog with its permissions and guide. stop() resets the demo device and
 * stops the server and any receiver a test started.
 */
package app.hotspot;

import static com.teltetix.androidkit.mitenor.DeviceFinderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.controller.MiteNorManager;
import app.ixralor.AppPreferences;
import cloud.CloudStandIn;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorsato.miraapp.MainActivity;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.activity.SettingActivity;
import com.lorsato.miraapp.demo.DemoDeviceInfo;
import com.lorsato.miraapp.popupinfo.PopUp;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.jmdns.ServiceInfo;

import standin.StandInReceiver;

/** The More page on the main screen, with the cloud stand-in as the cloud. */
@RunWith(RobolectricTestRunner.class)
public class MorePageTest {
    /**
     * Fresh per test; its URL is the stage site and the base of every page address the tests
     * expect.
     */
    private CloudStandIn cloud;
    /**
     * Only the hotspot permission test starts one, hence the null check in stop().
     */
    private StandInReceiver receiver;
    /**
     * Set by more() and kept so tests can drive lifecycle steps such as pause, resume and
     * recreate.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Set by more() from the fragment manager; it stays null if no SettingsFragment is found.
     */
    private SettingsFragment more;

    @Before
    public void openMore() throws Exception {
        cloud = new CloudStandIn(0);
        AppPreferences.setStageSite(cloud.getUrl(), RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        // Restores the demo device that the hotspot test swaps for a receiver.
        MiteNorManager.getInstance().setDeviceInfo(DemoDeviceInfo.createDemo());
        cloud.stop();
        if (receiver != null) {
            receiver.stop();
        }
    }

    /**
     * Builds a new activity on each call; the last pager page is taken as More, and idling lets
     * that page's fragment be created before the search.
     */
    private SettingsFragment more() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.main_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : controller.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof SettingsFragment) {
                more = (SettingsFragment) page;
            }
        }
        return more;
    }

    /**
     * Idling after the click lets any dialog, intent or transaction the preference posts finish
     * before the caller checks it.
     */
    private void click(String key) {
        more.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyItemShowsAndTheFaqOpensInThePageViewerWhoseBarFollowsTheHistory() {
        more();
        TabLayout tabs = controller.get().findViewById(R.id.main_tabs);
        StringBuilder titles = new StringBuilder();
        // Each tab adds its text and then ';' if it has an icon or '-' if not, so the expected
        // string also checks that all five tabs carry icons.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(tabs.getTabAt(i).getText()).append(tabs.getTabAt(i).getIcon() != null ? ";" : "-");
        }
        assertEquals("Devices;Discover;Web;Game;More;", titles.toString());
        for (String key : new String[]{"key_miracast", "key_tutorial", "key_faq", "key_push_notification",
                "key_about", "key_hotspot", "key_notification", "key_open_analytic_web", "key_term_of_use"}) {
            assertNotNull(key, more.findPreference(key));
        }
        assertTrue(more.findPreference("key_app_version").getTitle().toString().startsWith(" version : "));
        // category_stage stays absent while test mode is off.
        assertNull(more.findPreference("category_stage"));
        click("key_miracast");
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(controller.get()).getNextStartedActivity().getAction());

        click("key_faq");
        Intent page = shadowOf(controller.get()).getNextStartedActivity();
        // The FAQ's full address is handed to SettingActivity as an extra, not loaded by the More
        // page.
        assertEquals(cloud.getUrl() + "pages/faq.html", page.getStringExtra("com.lorsato.miraapp.settingpath"));
        SettingActivity viewer = Robolectric.buildActivity(SettingActivity.class, page).setup().get();
        WebView web = viewer.findViewById(R.id.webView1);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.nav_bar).getVisibility());
        assertEquals(cloud.getUrl() + "pages/faq.html", shadowOf(web).getLastLoadedUrl());
        View back = viewer.findViewById(R.id.nav_back);
        View forward = viewer.findViewById(R.id.nav_forward);
        // With a single page loaded there is nothing to go back to.
        assertFalse(back.isEnabled());

        // The page's link to the tutorial is followed (the renderer records the visit).
        shadowOf(web).pushEntryToHistory(cloud.getUrl() + "pages/faq.html");
        shadowOf(web).pushEntryToHistory(cloud.getUrl() + "pages/tutorial.html");
        // The bar updates its buttons only when the client's doUpdateVisitedHistory runs, so the
        // test calls it after each history change.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, web.getUrl(), false);
        assertTrue(back.isEnabled());
        // Going back leaves the FAQ with nothing behind it and the tutorial ahead.
        back.performClick();
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, web.getUrl(), false);
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
    }

    @Test
    public void pushOffThenOnTurnsAutoInitBackOnWithANewToken() {
        more();
        // The token before opting out, compared with the one after opting back in.
        String before = FirebaseMessaging.getInstance().getToken().getResult();
        Preference push = more.findPreference("key_push_notification");
        // callChangeListener runs the preference's listener without changing its stored value.
        push.callChangeListener(false);
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        push.callChangeListener(true);
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // A different token shows that turning push back on registered anew rather than reusing
        // the old token.
        assertNotEquals(before, FirebaseMessaging.getInstance().getToken().getResult());
    }

    @Test
    public void tenQuickTapsOnAboutShowTheStageListAndAChosenStageIsStored() {
        more();
        click("key_about");
        View message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        // Nine taps, an 800 ms idle, then nine more: the pause breaks the run, so eighteen taps in
        // all are not enough.
        for (int i = 0; i < 9; i++) {
            message.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        for (int i = 0; i < 9; i++) {
            message.performClick();
        }
        // With the run broken, the stage category is still hidden.
        assertNull(more.findPreference("category_stage"));
        // The tenth quick tap of the second run turns test mode on.
        message.performClick();
        assertTrue(AppPreferences.isTestMode(controller.get()));

        ListPreference stage = more.findPreference("preference_stage");
        // A stage address is stored as given.
        stage.callChangeListener("http://localhost:8090/");
        assertEquals("http://localhost:8090/", AppPreferences.getStageSite(controller.get()));
        // The production choice stores an empty stage site, while the summary still reads
        // production.
        stage.callChangeListener("production");
        assertEquals("", AppPreferences.getStageSite(controller.get()));
        assertEquals("production", stage.getSummary().toString());
    }

    @Test
    public void theNotificationBadgeFollowsTheUnreadCount() throws Exception {
        String token;
        // The token is fetched from the server first, and a regex pulls the ezmira_token value out
        // of the JSON reply.
        try (InputStream in = new URL(cloud.getUrl() + "api/token").openStream()) {
            token = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*\"ezmira_token\":\"([^\"]*)\".*", "$1");
        }
        // Stored before more(), so the page starts out with the token.
        AppPreferences.setToken(RuntimeEnvironment.getApplication(), token);
        more();
        Preference badge = more.findPreference("key_notification");
        // waitFor polls until the badge icon is the one created from the unread drawable.
        waitFor(() -> shadowOf(badge.getIcon()).getCreatedFromResId() == R.drawable.pref_small_icon_notification_unread);

        // Opening the server's settings page with the token is what turns the badge back to the
        // read icon once the page checks again.
        new URL(cloud.getUrl() + "pages/settings?auth_id=" + token).openStream().close();
        // Pausing and resuming makes the page ask for the count again.
        controller.pause().resume();
        waitFor(() -> shadowOf(badge.getIcon()).getCreatedFromResId() == R.drawable.pref_small_icon_notification);
    }

    @Test
    public void theHotspotGuideOutlivesARotationAndItsLastPageClosesIt() {
        // Granted up front so opening the hotspot item asks for no permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        more();
        click("key_hotspot");
        HotspotSettingsFragment dialog = (HotspotSettingsFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("HOTSPOT");
        // Show password opens the PopUp guide through the platform fragment manager, whose pending
        // transactions are run at once here.
        dialog.getView().findViewById(R.id.btnShowPassword).performClick();
        controller.get().getFragmentManager().executePendingTransactions();

        // Recreating rebuilds the activity, so the guide found afterwards is the one restored from
        // saved state.
        controller.recreate();
        PopUp guide = (PopUp) controller.get().getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PopUp).findFirst().get();
        View page = guide.getView().findViewById(R.id.iv_popup_page);
        // Three taps on the page image move through the guide and close it on its last page.
        for (int tap = 0; tap < 3; tap++) {
            page.performClick();
        }
        controller.get().getFragmentManager().executePendingTransactions();
        assertFalse(controller.get().getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PopUp));
    }

    @Test
    public void hotspotAsksForWifiPermissionsThenSavesUpToTheEncryption() throws Exception {
        // Denied so that opening the hotspot item asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        more();
        click("key_hotspot");
        // The two requests come one after the other: each is granted and answered, and the idle
        // lets the next request, or finally the dialog, appear.
        for (int code : new int[]{555, 666}) {
            ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
            assertEquals(code, asked.requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            controller.get().onRequestPermissionsResult(code, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            shadowOf(Looper.getMainLooper()).idle();
        }
        HotspotSettingsFragment dialog = (HotspotSettingsFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("HOTSPOT");
        View form = dialog.getView();
        View save = form.findViewById(R.id.btnSave);
        save.performClick();
        // Saving with empty fields only shows this toast.
        assertEquals("SSID/Password can't be empty", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.btnShowPassword).performClick();
        controller.get().getFragmentManager().executePendingTransactions();
        // The password button opens the PopUp guide here too.
        assertTrue(controller.get().getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PopUp));

        // No receiver: from Android 8 on the phone's own hotspot can't be set by the app.
        ((EditText) form.findViewById(R.id.ssidEditText)).setText("TV hotspot");
        ((EditText) form.findViewById(R.id.editTextPassword)).setText("secret99");
        save.performClick();
        // Without a receiver the save ends in a dialog that points to the system settings.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.hotspot_set_in_system_settings),
                shadowOf(hint).getMessage().toString());

        // A receiver with a web root: the password's encryption key is a placeholder, no AES key.
        receiver = new StandInReceiver("Hotspot TV");
        receiver.start();
        // The webroot entry carries the receiver's local address, URL-encoded, with the receiver's
        // own port.
        MiteNorManager.getInstance().setDeviceInfo(new PigeonDeviceInfo(ServiceInfo.create(PigeonDeviceInfo.SERVICE_TYPE,
                "Hotspot TV", receiver.getPort(), 0, 0, java.util.Collections.singletonMap("webroot",
                        "http%3A%2F%2F127.0.0.1%3A" + receiver.getPort() + "%2F"))));
        assertThrows(NullPointerException.class, save::performClick);
        // The receiver must have stored no hotspot config.
        assertTrue(receiver.getHotspotConfig().isEmpty());
    }
}
