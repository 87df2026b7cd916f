package com.lorsato.miraapp.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.ixralor.AppPreferences;

import cloud.CloudStandIn;

import com.google.firebase.FirebaseApp;
import com.lorsato.miraapp.MainActivity;
import com.lorsato.miraapp.activity.SettingActivity;
import com.lorsato.miraapp.service.FirebaseInstanceService;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {
    private CloudStandIn cloud;
    private Application context;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn(0);
        context = RuntimeEnvironment.getApplication();
        AppPreferences.setStageSite(cloud.getUrl(), context);
    }

    @After
    public void stop() {
        cloud.stop();
    }

    /** Reads what the cloud holds for the stored token. */
    private JSONObject cloudRecord(String path) throws Exception {
        // Waits up to 100 times 50 ms for a stored token; if it is still empty after that, the
        // request is sent anyway.
        for (int i = 0; i < 100 && AppPreferences.getToken(context).isEmpty(); i++) {
            Thread.sleep(50);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.getUrl() + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + AppPreferences.getToken(context));
        // getInputStream throws IOException on an HTTP error status, which fails the test there.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void fetchesAndStoresATokenThenReadsTheUnreadCount() throws Exception {
        AtomicReference<String> info = new AtomicReference<>();
        // The callback gets the info JSON as a string; info stays null until it fires.
        new AuthHelper(context).fetchJsonWithStoredToken(info::set);
        for (int i = 0; i < 100 && info.get() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, new JSONObject(info.get()).getInt("unread"));
        // The count handed to the callback and the count the cloud holds for the stored token must
        // both be 1.
        assertEquals(1, cloudRecord("api/user/info").getInt("unread"));
    }

    @Test
    public void pairingAConnectedReceiverPostsIt() throws Exception {
        // A receiver description built from an mDNS service record whose deviceid, tv-1, the
        // pairing must carry as device_id.
        PigeonDeviceInfo tv = new PigeonDeviceInfo(ServiceInfo.create(PigeonDeviceInfo.SERVICE_TYPE,
                "Living room", 7000, 0, 0, Collections.singletonMap("deviceid", "tv-1")));
        new AuthHelper(context).pairDevice(tv);
        JSONObject pairings = cloudRecord("api/pairing/info");
        // Reads again until the list is not empty, as the pairing may be posted after the first
        // read.
        for (int i = 0; i < 100 && pairings.getJSONArray("pairings").length() == 0; i++) {
            Thread.sleep(50);
            pairings = cloudRecord("api/pairing/info");
        }
        JSONObject pairing = pairings.getJSONArray("pairings").getJSONObject(0);
        assertEquals("tv-1", pairing.getString("device_id"));
        assertEquals("Living room", pairing.getString("device_name"));
    }

    @Test
    public void theSettingsPageOpensWithTheStoredAuth() {
        // A token with an ampersand and a space shows the encoding: & becomes %26 and the space +,
        // giving auth_id=a%26b+c.
        AppPreferences.setToken(context, "a&b c");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        new AuthHelper(host).openSettingsWithStoredAuth();
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(cloud.getUrl() + "pages/settings?auth_id=a%26b+c",
                page.getStringExtra("com.lorsato.miraapp.settingpath"));
        assertTrue(page.getBooleanExtra("com.lorsato.miraapp.navbar", false));
    }

    @Test
    public void aNewPushTokenIsExchangedAndItsAuthInfoPosted() throws Exception {
        // Firebase has to be initialized before the service is set up.
        FirebaseApp.initializeApp(context);
        Robolectric.setupService(FirebaseInstanceService.class).onNewToken("push-1");
        JSONObject record = cloudRecord("api/auth/info");
        // The record holds auth_info as null until the exchange is posted, so it is read again
        // until it is set.
        for (int i = 0; i < 100 && record.isNull("auth_info"); i++) {
            Thread.sleep(50);
            record = cloudRecord("api/auth/info");
        }
        assertEquals("push-1", record.getJSONObject("auth_info").getString("auth_id"));
    }
}
