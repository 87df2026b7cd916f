/*
 * Tests the Game page of MainActivity: its two guide dialogs, the intents their buttons start, and
 * the connect button's EventBus subscription. Each test puts a device into the MiteNorManager
 * singleton and an unreachable stage site into AppPreferences before building the activity; both
 * outlive the test, so the second test puts the demo device back in finally.
 */
package app.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.controller.MiteNorManager;
import app.devices.DeviceEvent;
import app.ixralor.AppPreferences;

import com.lorsato.miraapp.MainActivity;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.demo.DemoDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {

    /**
     * Clicks the given button on each GameFragment, idles the main looper so the dialog
     * transaction runs, then returns the view of the first fragment of the given type whose dialog
     * is showing, and fails the test if there is none.
     */
    private static View tapAndGetDialog(MainActivity main, int button, Class<?> type) {
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof GameFragment) page.getView().findViewById(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The cast to DialogFragment expects the type passed in to be a dialog fragment.
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog().isShowing()) return fragment.getView();
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void theGamePageGuidesToTheWebGameWithTheDemoDeviceAndInfoToTheSettings() {
        MiteNorManager.getInstance().setDeviceInfo(DemoDeviceInfo.createDemo());
        AppPreferences.setStageSite("http://127.0.0.1:9/", RuntimeEnvironment.getApplication()); // the cloud: a closed port here
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.main_pager);
        // The game tab is found by its page title rather than a fixed index.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (pager.getAdapter().getPageTitle(i).equals(main.getString(R.string.title_game))) pager.setCurrentItem(i);
        }
        // The toolbar title comes from tab_game, a different string from the title_game page title
        // used to find the tab.
        assertEquals(main.getString(R.string.tab_game), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());

        // Opening the web game must start the h5plugin WebView activity.
        tapAndGetDialog(main, R.id.button_connect_container, GameMirrorGuideDialog.class).findViewById(R.id.button_open_web).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(com.alsara.h5plugin.WebView.class.getName(), web.getComponent().getClassName());

        // Each option gets a fresh tap on the info button, so tapAndGetDialog finds a dialog that
        // is showing before that option is clicked.
        tapAndGetDialog(main, R.id.button_info_container, BluetoothGuideDialog.class).findViewById(R.id.turn_on_bluetooth_container).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        tapAndGetDialog(main, R.id.button_info_container, BluetoothGuideDialog.class).findViewById(R.id.set_to_game_container).performClick();
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void theConnectButtonLeavesTheEventBusWithThePage() {
        // A PigeonDeviceInfo built from a ServiceInfo with port 7000 and a deviceid entry replaces
        // the demo device.
        MiteNorManager.getInstance().setDeviceInfo(new PigeonDeviceInfo(ServiceInfo.create(PigeonDeviceInfo.SERVICE_TYPE,
                "Game TV", 7000, 0, 0, Map.of("deviceid", "tv-1"))));
        AppPreferences.setStageSite("http://127.0.0.1:9/", RuntimeEnvironment.getApplication());
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            for (Fragment page : main.get().getSupportFragmentManager().getFragments()) {
                if (page instanceof GameFragment) page.getView().findViewById(R.id.button_connect_container).performClick();
            }
            // Tapping connect has registered a DeviceEvent subscriber on the default EventBus.
            assertTrue(EventBus.getDefault().hasSubscriberForEvent(DeviceEvent.class));
            // Running the activity through pause, stop and destroy must unregister it, leaving no
            // DeviceEvent subscriber.
            main.pause().stop().destroy();
            assertFalse(EventBus.getDefault().hasSubscriberForEvent(DeviceEvent.class));
        } finally {
            // Restoring the demo device keeps later tests from inheriting this receiver.
            MiteNorManager.getInstance().setDeviceInfo(DemoDeviceInfo.createDemo());
        }
    }
}
