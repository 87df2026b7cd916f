/*
 * Tests the Discover and Web pages of MainActivity: page calls into the app over the AppBridge
 * JavaScript interface, ad status reports, token and mixed-content rules, link handling, the local
 * relay each page starts, the stored Aiur script and playlist casting. Each test starts a
 * CloudStandIn server as the stage site; page() builds the activity once per test and selects a
 * pager page, and stop() destroys it, so every test must call page(). send() and call() play the
 * page's script: call() posts a handler message with a callback id and waits until the app
 * evaluates JavaScript naming that id.
 */
package app.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.lorsato.miraapp.MainActivity;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.demo.DemoDeviceInfo;
import com.lorsato.miraapp.helper.NativeAdsHelper;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.Supplier;

import javax.jmdns.ServiceInfo;

import ads.AdController;
import ads.AdManagerInterstitialController;
import ads.InterstitialAdController;
import ads.NativeAd;
import ads.RewardedAdController;
import ads.RewardedVideoAdController;
import app.controller.MiteNorManager;
import app.ixralor.AppPreferences;
import cloud.CloudStandIn;

/** The Discover and Web pages of the main screen, with the cloud stand-in as the stage site. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private CloudStandIn cloud;
    /**
     * Built lazily by page() and destroyed in stop().
     */
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        cloud = new CloudStandIn(0);
        AppPreferences.setStageSite(cloud.getUrl(), RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        main.pause().stop().destroy();
        MiteNorManager.getInstance().setDeviceInfo(DemoDeviceInfo.createDemo());
        cloud.stop();
    }

    private Fragment page(int position) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        ((ViewPager) main.get().findViewById(R.id.main_pager)).setCurrentItem(position);
        // FragmentPagerAdapter tags the fragments it adds android:switcher:, the pager id, a colon
        // and the position.
        return main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + position);
    }

    private static WebView webView(Fragment page) {
        // The Web page's WebView has a different id from the Discover page's.
        return page.getView().findViewById(page instanceof WebFragment ? R.id.wv_main : R.id.webView);
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 20 ms each time, about four
     * seconds in all, and returns the last value, which may still be null.
     */
    private static String waitFor(Supplier<String> value) throws InterruptedException {
        for (int i = 0; i < 200 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value.get();
    }

    /** A message of the page's script to the app, through the bridge's JavaScript interface. */
    private static void send(WebView view, String message) {
        // The interface object's class is unknown here, so send(String) is looked up by
        // reflection, and setAccessible lets the call through when that class is not public.
        Object bridge = shadowOf(view).getJavascriptInterface("AppBridge");
        try {
            java.lang.reflect.Method send = bridge.getClass().getMethod("send", String.class);
            send.setAccessible(true);
            send.invoke(bridge, message);
        } catch (ReflectiveOperationException e) {
            // Rethrowing as AssertionError fails the test with the cause attached.
            throw new AssertionError(e);
        }
    }

    /** The page's call of the app: the answer the app evaluates in the page. */
    private static String call(WebView view, String handler, String data) throws Exception {
        // The callback id is the handler name plus -1, for example getAppInfo-1, and the app's
        // answer must name it.
        send(view, new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", handler + "-1").toString());
        ShadowWebView web = shadowOf(view);
        // Only JavaScript that names that id ends the wait, so an unrelated evaluation does not.
        return waitFor(() -> web.getLastEvaluatedJavascript() != null
                && web.getLastEvaluatedJavascript().contains(handler + "-1") ? web.getLastEvaluatedJavascript() : null);
    }

    @Test
    public void discoverLoadsTheHomePageOnceShownWithFocusAndAnswersThePage() throws Exception {
        Fragment discover = page(1);
        WebView view = webView(discover);
        // Nothing loads until the window has focus.
        assertNull(shadowOf(view).getLastLoadedUrl());
        main.windowFocusChanged(true);
        assertEquals(cloud.getUrl() + "web/home.html", shadowOf(view).getLastLoadedUrl());

        String info = call(view, "getAppInfo", "");
        assertTrue(info, info.contains("\"os\":\"android\"") && info.contains("\"protocolVersion\":\"1\""));
        MiteNorManager.getInstance().setDeviceInfo(new PigeonDeviceInfo(ServiceInfo.create(PigeonDeviceInfo.SERVICE_TYPE,
                "Living room", 7000, 0, 0, Map.of("deviceid", "tv-1", "type", "ezcastic"))));
        String device = call(view, "getConnectedDevice", "");
        assertTrue(device, device.contains("\"id\":\"tv-1\"") && device.contains("\"type\":\"ezcastic\""));
        call(view, "setValueToApp", "{\"key\":\"last\",\"value\":\"news\"}");
        // A value stored through setValueToApp comes back through getValueFromApp.
        assertTrue(call(view, "getValueFromApp", "{\"key\":\"last\"}").contains("{\"value\":\"news\"}"));

        // A page ad: loaded through the ad stand-in, then shown; each status comes back to the page.
        call(view, "loadNativeAD", "{\"type\":\"interstitial\",\"source\":\"admob\",\"adID\":\"unit-1\"}");
        // The load reports onAdLoaded to the page with the ad's id.
        assertTrue(waitFor(() -> status(view, "onAdLoaded")).contains("\"adID\":\"unit-1\""));
        call(view, "showNativeAD", "{\"type\":\"interstitial\",\"source\":\"admob\",\"adID\":\"unit-1\",\"skipLoading\":\"true\"}");
        // Showing the loaded ad ends with onAdDismissedFullScreenContent reported to the page.
        assertNotNull(waitFor(() -> status(view, "onAdDismissedFullScreenContent")));
    }

    @Test
    public void thePagesGiveTheTokensToTheAppsOwnPagesOnlyAndLoadNoPlainContentIntoSecureOnes() throws Exception {
        WebFragment web = (WebFragment) page(2);
        WebView view = webView(web);
        // A foreign page still gets app info, but without the registration token.
        web.loadUrl("https://example.com/");
        String info = call(view, "getAppInfo", "");
        assertTrue(info, info.contains("\"os\":\"android\"") && !info.contains("mobile-registration-token"));
        web.loadUrl(cloud.getUrl() + "web/home.html");
        // Evaluating a dummy script replaces the earlier getAppInfo-1 answer, which would
        // otherwise end the next call's wait at once.
        view.evaluateJavascript("0", null);
        assertTrue(call(view, "getAppInfo", "").contains("mobile-registration-token"));

        // Both pages refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(page(1)).getSettings().getMixedContentMode());
    }

    @Test
    public void anAdLinkOpensInAnAppForWebLinksAndOneThatNoAppOpensIsDropped() throws Exception {
        WebView view = webView(page(2));
        // An ad link is opened by an intent in the browsable category.
        call(view, "onUserClickAd", "{\"url\":\"https://ads.example.com/click\"}");
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("https://ads.example.com/click", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With checkActivities on, a scheme that no app handles cannot start, yet the app must
        // still answer the page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try {
            assertNotNull(call(view, "onUserClickAd", "{\"url\":\"nosuchapp://ad\"}"));
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    /** The port of the page's relay, as the injected script gets it. */
    private static int relayPort(WebView view) {
        // The ezchannel service URL makes the page start its relay and inject a script naming its
        // localhost port.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "miraapp://service?type=ezchannel"));
        shadowOf(Looper.getMainLooper()).idle();
        // The port is read out of the injected script.
        Matcher port = Pattern.compile("localhost:(\\d+)").matcher(shadowOf(view).getLastEvaluatedJavascript());
        assertTrue(port.find());
        return Integer.parseInt(port.group(1));
    }

    /**
     * A refused connection means nothing listens on the port.
     */
    private static boolean refuses(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void eachPagesRelayStopsWithItsViewAndTheNewViewHasItsOwn() throws Exception {
        int discover = relayPort(webView(page(1)));
        int web = relayPort(webView(page(2)));
        assertFalse(refuses(web));
        main.recreate();
        // After recreate both old ports must close; waitFor needs a non-null string, so the two
        // checks are turned into one.
        assertEquals("", waitFor(() -> refuses(discover) && refuses(web) ? "" : null));
        // The new Web page gets a relay of its own that accepts connections.
        assertFalse(refuses(relayPort(webView(page(2)))));
    }

    /**
     * Returns the script only when it is a reportNativeADStatus call naming the status, and null
     * otherwise so waitFor keeps polling.
     */
    private static String status(WebView view, String status) {
        String js = shadowOf(view).getLastEvaluatedJavascript();
        return js != null && js.startsWith("aiurService.reportNativeADStatus(") && js.contains(status) ? js : null;
    }

    @Test
    public void aPageAdIsShownForTheLoadThatAskedALaterPreloadOnlyCachesTheNext() {
        page(1);
        List<String> statuses = new ArrayList<>();
        // Overriding reportStatus collects the statuses in a list instead of sending them to a
        // page.
        NativeAdsHelper helper = new NativeAdsHelper(main.get()) {
            @Override
            public void reportStatus(NativeAd ad, String status) {
                statuses.add(status);
            }
        };
        NativeAd ad = new Gson().fromJson("{\"adID\":\"unit-1\"}", NativeAd.class);
        // For each of the four ad controllers, displayAd must show an ad, and a later loadAd alone
        // must report nothing but onAdLoaded.
        for (AdController controller : new AdController[] {new InterstitialAdController(main.get(), ad, helper),
                new AdManagerInterstitialController(main.get(), ad, helper), new RewardedAdController(main.get(), ad, helper),
                new RewardedVideoAdController(main.get(), ad, helper)}) {
            controller.displayAd(false);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(statuses.toString(), statuses.contains("onAdShowedFullScreenContent"));
            statuses.clear();
            controller.loadAd();
            shadowOf(Looper.getMainLooper()).idle();
            // The controller's class name labels any failure.
            assertEquals(controller.getClass().getSimpleName(), List.of("onAdLoaded"), statuses);
            statuses.clear();
        }
    }

    @Test
    public void aNewerAiurScriptIsStoredAndReloadsThePageAnOlderOneIsNot() throws Exception {
        android.content.SharedPreferences aiur = RuntimeEnvironment.getApplication().getSharedPreferences("AiurPrefs", android.content.Context.MODE_PRIVATE);
        // A stored script at version 2.0.0 is newer than the cloud's 1.0.0, so the update check
        // must keep it and leave the page unloaded again.
        aiur.edit().putString("AiurScript", "/* AM_JAVASCRIPT_VERSION: 2.0.0; */").commit();
        ShadowLog.clear();
        WebView view = webView(page(1));
        // Waits until the no-update message has been logged twice.
        waitFor(() -> ShadowLog.getLogs().stream().filter(log -> log.msg.equals("Has no update for Aiur")).count() == 2 ? "" : null);
        assertEquals("/* AM_JAVASCRIPT_VERSION: 2.0.0; */", aiur.getString("AiurScript", null));
        assertEquals(0, shadowOf(view).getReloadInvocations());

        // Against the app's own script (0.9.0) the cloud's 1.0.0 is newer: the refresh item stores it.
        aiur.edit().clear().commit();
        // Choosing refresh runs the update check again on an empty store.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertTrue(waitFor(() -> aiur.getString("AiurScript", null)).contains("AM_JAVASCRIPT_VERSION: 1.0.0;"));
        assertEquals("", waitFor(() -> shadowOf(view).getReloadInvocations() > 0 ? "" : null));
        // The reload lands on the home page again.
        assertEquals(cloud.getUrl() + "web/home.html", waitFor(() -> shadowOf(view).getLastLoadedUrl()));
    }

    @Test
    public void aServiceUrlInjectsTheScriptsAndCallsThePageBackAnAppLinkShowsAPage() throws Exception {
        WebFragment web = (WebFragment) page(2);
        WebView view = webView(web);
        ShadowWebView shadow = shadowOf(view);
        // The sso service calls the named callback with the URL as JSON, its slashes escaped the
        // way JSONObject quotes them.
        String sso = "miraapp://service?type=sso&callback=page.ready";
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, sso));
        assertEquals("page.ready({\"url\":\"" + sso.replace("/", "\\/") + "\"})", shadow.getLastEvaluatedJavascript());

        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "miraapp://service?type=ezchannel"));
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadow.getLastEvaluatedJavascript();
        // The injected script defines AM_INTERNAL_SERVER_URL, quoted as ScriptUtil.buildMetaData
        // quotes it, as a localhost address with a port and a 36-character id path, followed by
        // the bridge script.
        assertTrue(script, script.matches("(?s).*var AM_INTERNAL_SERVER_URL = \"http:\\\\/\\\\/localhost:\\d+\\\\/[0-9a-f-]{36}\\\\/\";.*appBridge.*"));

        // The Discover page calls back only a plain function name.
        WebView discover = webView(page(1));
        assertTrue(discover.getWebViewClient().shouldOverrideUrlLoading(discover, "miraapp://service?type=sso&callback=alert(1)"));
        // A callback that is not a plain function name is dropped, so that text never runs in the
        // page.
        assertFalse(shadowOf(discover).getLastEvaluatedJavascript().contains("alert(1)"));

        assertTrue(discover.getWebViewClient().shouldOverrideUrlLoading(discover, "miraapp://web"));
        assertEquals(2, ((ViewPager) main.get().findViewById(R.id.main_pager)).getCurrentItem());
    }

    @Test
    public void theWebPageSearchesOpensHostsAndHandsLinksToTheirApps() throws Exception {
        WebFragment web = (WebFragment) page(2);
        WebView view = webView(web);
        EditText url = web.getView().findViewById(R.id.edit_url);
        // Text with a space is searched for, the space becoming a plus.
        url.setText("example text");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://www.google.com/m?q=example+text", shadowOf(view).getLastLoadedUrl());
        // A bare host gets an http scheme and a trailing slash.
        url.setText("example.com");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/", shadowOf(view).getLastLoadedUrl());

        shadowOf(view).pushEntryToHistory("http://127.0.0.1/a");
        shadowOf(view).pushEntryToHistory("http://127.0.0.1/b");
        // The menu's back and forward items each call the WebView once.
        web.onOptionsItemSelected(new RoboMenuItem(R.id.action_back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        web.onOptionsItemSelected(new RoboMenuItem(R.id.action_forward));
        assertEquals(1, shadowOf(view).getGoForwardInvocations());

        // A store details link is opened as a market URI.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=com.example.videos"));
        assertEquals("market://details?id=com.example.videos", shadowOf(main.get()).getNextStartedActivity().getDataString());
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "mailto:help@example.com"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main.get()).getNextStartedActivity().getAction());
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "settings://wifi"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
        // This banner link is handled without starting anything, checked below.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "http://www.adcash.com/banner"));
        // A plain local page is left for the WebView to load.
        assertFalse(view.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/page"));
        // Neither of the last two links started an activity.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aPagesPlaylistIsCastThroughTheMainScreen() throws Exception {
        // With the demo device the playback panel opens the playing item's page on the phone.
        String playlist = "{\"playlist\":[{\"src\":\"http://127.0.0.1/one.mp4\",\"page\":\"http://127.0.0.1/one\","
                + "\"title\":\"One\",\"image\":\"\",\"type\":\"video\",\"index\":\"1\"}],\"start_index\":0}";
        call(webView(page(1)), "playlist", playlist);
        // The item's page, not its media, is what the phone opens.
        assertEquals("http://127.0.0.1/one", shadowOf(main.get()).getNextStartedActivity().getDataString());

        // A video played on the Web page: the app asks the page for its media and casts the answer.
        WebView web = webView(page(2));
        send(web, new JSONObject().put("handlerName", "onplay").put("data", "{\"src\":\"http://127.0.0.1/one.mp4\"}").toString());
        String ask = shadowOf(web).getLastEvaluatedJavascript();
        // The app's getMedia request carries a callback id, and the test answers it with a
        // responseId message holding the playlist.
        Matcher id = Pattern.compile("\"callbackId\":\"(\\w+)\"").matcher(ask);
        assertTrue(ask, ask.contains("\"handlerName\":\"getMedia\"") && id.find());
        send(web, new JSONObject().put("responseId", id.group(1)).put("responseData", playlist).toString());
        // The answer is cast like the Discover page's playlist, opening the same item page.
        assertEquals("http://127.0.0.1/one", shadowOf(main.get()).getNextStartedActivity().getDataString());
    }
}
