/*
 * Hosts the discover page in a WebView and links it to the app. onCreateView starts a check for a
 * newer injectable script, starts a local HttpRelayServer, configures the WebView and registers
 * named JsBridge handlers. The page calls these for app info, the connected device, playlist
 * commands, native ads and a saved key/value store. The first page load comes from init() once the
 * activity has window focus, and a RefreshEvent on EventBus reloads the home URL. The detector
 * script, built around the relay URL, is injected after a page finishes when the device supports
 * HTTP streaming, or when a routed service URL asks for it.
 */
package app.hotspot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.controller.MiteNorManager;
import app.events.RefreshEvent;
import app.ixralor.AppPreferences;
import app.ixralor.IxraLor;
import app.javascript.JavaScriptHelper;
import app.jsbridge.JsBridge;
import app.jsbridge.JsBridgeMessages;
import app.listener.BackPressListener;
import app.listener.ToolbarListener;
import app.routing.MainCallback;
import app.routing.UrlRouter;
import app.routing.action.ServiceAction;
import app.routing.action.UrlAction;
import app.routing.action.UrlChecks;
import g2.AppUtils;
import g2.FileDownloader;
import app.util.Logger;
import ads.NativeAd;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.demo.DemoDeviceInfo;
import com.lorsato.miraapp.helper.NativeAdsHelper;
import com.lorsato.miraapp.http.HttpRelayServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragment extends Fragment implements BackPressListener, ToolbarListener, Initializable {
    private static final String TAG = "DiscoverFragment";
    /**
     * Matches a dotted chain of JavaScript identifiers, such as "app.onReady" or "$cb", but not
     * "f()" or "a;b". respondCallback only splices a name that matches this before "(" in
     * evaluated JavaScript.
     */
    private static final Pattern CALLBACK_NAME_PATTERN =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    /**
     * Set in onAttach, which throws unless the context implements DeviceListListener, so it is
     * non-null while attached. It receives playlist JSON strings from three bridge paths.
     */
    private DeviceListListener deviceListener;
    /**
     * Stays null when the activity is not a MainCallback; app links then fall through and the
     * WebView loads them itself.
     */
    private MainCallback hostListener;
    private WebView webView;
    private JavaScriptHelper aiurHelper = new JavaScriptHelper();
    private NativeAdsHelper adsHelper;
    /**
     * Created in onCreateView and stopped in onDestroyView. Its URL is built into the detector
     * script, and injection is skipped while it is null.
     */
    private HttpRelayServer relayServer = null;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Null until injectDetectorScript first selects a script, so getAppInfo parses null for
     * "aiurVersion" before any injection.
     */
    private String aiurScript = null;
    /**
     * Assigned in onCreateOptionsMenu; updateToolbar leaves visibility alone while it is still
     * null.
     */
    private MenuItem menuItem;
    /**
     * Set once by init() and reported by isReady().
     */
    private boolean initialized = false;


    /**
     * Fetches the script from IxraLor's download URL and compares versions with String.compareTo.
     * For example, stored "2.3" and downloaded "2.4" give a negative result, so the download is
     * saved and the page reloaded. The script is saved only when both versions parse and the
     * stored one sorts lower; otherwise nothing is saved.
     */
    private void updateAiur(final boolean loadUrl) {
        FileDownloader loader = new FileDownloader(IxraLor.getAiurDownloadUrl(getActivity()));
        loader.download(new FileDownloader.DownloadListener() {
            @Override
            public void onDownloaded(final String downloadedContent) {
                Log.d(TAG, "Aiur downloaded from cloud.");
                Activity activity = getActivity();
                // The download can finish after the fragment has detached. Without an activity,
                // neither the stored script nor the home URL can be read.
                if (activity == null) {
                    return;
                }
                String downloadVersion = aiurHelper.parseScriptVersion(downloadedContent);
                String storedVersion = aiurHelper.parseScriptVersion(aiurHelper.selectLatestScript(getActivity(), null));

                if (downloadVersion != null && storedVersion != null && storedVersion.compareTo(downloadVersion) < 0) {
                    Log.d(TAG, "Save downloaded version: " + downloadVersion);
                    aiurHelper.saveStoredScript(getActivity(), downloadedContent);
                    webView.reload();
                } else {
                    Log.d(TAG, "Has no update for Aiur");
                }

                String homeUrl = IxraLor.getHomeUrl(getActivity());
                // Only the RefreshEvent path passes true. onCreateView passes false because init()
                // performs the first load, and the home URL is loaded whether or not an update was
                // saved.
                if (loadUrl) {
                    webView.loadUrl(homeUrl);
                }
            }
        });
    }

    /**
     * Returns true only when a WebView exists and has history to go back to. onBackPressed hands
     * this result on, so false leaves back handling to the caller.
     */
    private boolean goBackInWebView() {
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
    @Override
    public boolean onBackPressed() {
        return goBackInWebView();
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    @Override
    public boolean updateToolbar() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("");
        DeviceInfo deviceInfo = MiteNorManager.getInstance().getDeviceInfo();
        if (menuItem != null) {
            if (deviceInfo instanceof PigeonDeviceInfo) {
                menuItem.setVisible(true);
            } else {
                menuItem.setVisible(false);
            }
        }
        return true;
    }
    @Override
    public void init() {
        if (!initialized && getActivity().hasWindowFocus()) {
            initialized = true;
            if (webView != null) {
                String url = IxraLor.getHomeUrl(getActivity());
                webView.loadUrl(url);
            }
        }
    }

    private void initAdsHelper() {
        adsHelper = new NativeAdsHelper(getActivity());
    }

    /**
     * Configures the settings and clients before attaching the bridge to the same WebView.
     */
    private void initWebView(View view, Bundle savedInstanceState) {
        webView = view.findViewById(R.id.webView);
        configureWebView(getActivity(), webView);
        registerJsBridge(getActivity(), webView);
    }

    private void startRelay() {
        startRelayServer();
    }

    /**
     * Does nothing before the WebView is created. The evaluation result is discarded because no
     * callback is passed.
     */
    private void evaluateScript(String javascript) {

        if (webView == null) return;
        webView.evaluateJavascript(javascript, null);
    }

    /**
     * Re-selects the newest stored script on each call, so a version saved by updateAiur is used
     * on the next injection, and records it in aiurScript for getAppInfo. Nothing is injected
     * while detached or before the relay server exists.
     */
    private void injectDetectorScript() {
        Log.d(TAG, "injectJavaScriptToDetectVideoElement");
        if (getActivity() == null) {
            return;
        }

        if (relayServer != null) {
            aiurScript = aiurHelper.selectLatestScript(getActivity(), null);
            String script = aiurHelper.buildFullScript(getActivity(), relayServer.getUrl(), aiurScript);
            JavaScriptHelper.evaluateScript(getActivity(), webView, script);
        }

    }

    /**
     * A missing resource is caught and printed, and in that case no SSO script is injected.
     */
    private void injectSsoScript() {
        Logger.logVerbose(TAG, "injectSSOProxyJavaScript");
        try {
            String script = aiurHelper.getLoaderScript(getActivity());
            evaluateScript(script);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the singleton bridge to this activity and WebView, then registers each handler by
     * name. Every handler captures this fragment and reads its fields when the page calls it.
     */
    private void registerJsBridge(final Activity activity, final WebView webView) {

        JsBridge.getInstance().attach(activity, webView);

        JsBridge.getInstance().registerHandler("getAppInfo", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String message, final JsBridgeMessages.Responder responder) {
                // The advertising id lookup runs on a background thread because
                // getAdvertisingIdInfo may not be called on the main thread. Any of the three
                // failures only logs, so info arrives as null and the map gets no "adid" key.
                AsyncTask<Void, Void, AdvertisingIdClient.Info> task = new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
                    @Override
                    protected AdvertisingIdClient.Info doInBackground(Void... voids) {
                        if (isAdded() == false) return null;
                        AdvertisingIdClient.Info idInfo = null;
                        try {
                            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(DiscoverFragment.this.getActivity());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        }
                        return idInfo;
                    }

                    @Override
                    protected void onPostExecute(AdvertisingIdClient.Info info) {
                        // The fragment can detach during the background lookup; the page still
                        // receives an empty reply.
                        if (isAdded() == false) {
                            responder.respondEmpty();
                            return;
                        }
                        Map<String, String> deviceInfo = new HashMap<>();
                        deviceInfo.put("os", AppUtils.getPlatformName());
                        deviceInfo.put("osVersion", AppUtils.getOsVersion());
                        deviceInfo.put("appVersion", AppUtils.getAppVersion(getActivity()));
                        deviceInfo.put("protocolVersion", AppUtils.getProtocolVersion(getActivity()));
                        // A fresh helper is used here only to parse the version out of aiurScript.
                        deviceInfo.put("aiurVersion", new JavaScriptHelper().parseScriptVersion(aiurScript));
                        deviceInfo.put("locale", AppUtils.getCountryCode());
                        deviceInfo.put("language", AppUtils.getLocaleString());
                        deviceInfo.put("appId", AppUtils.getAppPackage(getActivity()));
                        deviceInfo.put("preferredStorage", AppUtils.getPreferredStorage(getActivity()));
                        deviceInfo.put("deviceToken", AppUtils.getDeviceToken());

                        if (info != null) {
                            String gaid = info.getId();
                            if (gaid != null) {
                                deviceInfo.put("adid", gaid);
                            }
                        }
                        long firstLaunchTime = AppPreferences.getFirstLaunchTime(getActivity());
                        String mobileRegToken = AppPreferences.getToken(getActivity());
                        deviceInfo.put("mobile-registration-token", mobileRegToken);
                        // The stored launch time is in milliseconds and is sent as whole seconds,
                        // so 1500999 becomes "1500".
                        deviceInfo.put("app-first-launch-time", String.valueOf(firstLaunchTime / 1000));
                        // The tokens and the advertising id go to the app's own pages only.
                        if (!IxraLor.isHomeOrigin(getActivity(), webView.getUrl())) {
                            deviceInfo.keySet().removeAll(Arrays.asList("deviceToken", "adid", "mobile-registration-token"));
                        }

                        responder.respondMap(deviceInfo);
                    }
                };
                task.execute();
            }
        });

        // A DemoDeviceInfo gets an empty reply. If building the device JSON fails, the error is
        // only logged and the responder is not called.
        JsBridge.getInstance().registerHandler("getConnectedDevice", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String data, JsBridgeMessages.Responder responder) {
                try {
                    DeviceInfo info = MiteNorManager.getInstance().getDeviceInfo();
                    if (info instanceof DemoDeviceInfo) {
                        responder.respondEmpty();
                    } else {
                        responder.respondJson(AppUtils.getDeviceJson(info));
                    }
                } catch (JSONException e) {
                    Logger.logError(TAG, "Cannot getConnectedDevice for device: " + MiteNorManager.getInstance().getDeviceInfo() + " with error: " + e.getMessage());
                }
            }
        });

        // When the message is not valid JSON, data stays null and the reply text embeds "null".
        // Otherwise the parsed object is passed to the page's own getMedia handler, and the page's
        // answer is what reaches deviceListener.
        JsBridge.getInstance().registerHandler("onplay", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String message, JsBridgeMessages.Responder responder) {
                Logger.logVerbose(TAG, "onplay handle: " + message);
                JSONObject data = null;
                try {
                    data = new JSONObject(message);
                } catch (JSONException e) {
                    Logger.logError(TAG, "Failed to parse into json object of message: " + message);
                }

                if (data == null) {
                    responder.respond("MediaId: " + data + "is  handled");
                } else {
                    JsBridge.getInstance().callHandler("getMedia", data.toString(), new JsBridgeMessages.Handler() {
                        @Override
                        public void handle(String data, JsBridgeMessages.Responder responder) {
                            try {
                                deviceListener.onPlaylistCommand(data);
                            } catch (Exception e) {
                                Logger.logError(TAG, e.getMessage());
                                responder.respond(e.getMessage());
                                return;
                            }
                            responder.respond("");
                        }
                    });
                }
            }

        });

        // Forwards the raw message unchanged to deviceListener. An empty reply means success,
        // otherwise the exception message is returned; onPlayPlaylist below behaves the same.
        JsBridge.getInstance().registerHandler("playlist", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String message, JsBridgeMessages.Responder responder) {
                Logger.logVerbose(TAG, "playlist handle: " + message);
                String response = "";
                try {
                    deviceListener.onPlaylistCommand(message);
                } catch (Exception e) {
                    Logger.logError(TAG, e.getMessage());
                    response = e.getMessage();
                }

                responder.respond(response);
            }
        });

        JsBridge.getInstance().registerHandler("onPlayPlaylist", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String message, JsBridgeMessages.Responder responder) {
                Logger.logVerbose(TAG, "onPlayPlaylist handle: " + message);
                String response = "";
                try {
                    deviceListener.onPlaylistCommand(message);
                } catch (Exception e) {
                    Logger.logError(TAG, e.getMessage());
                    response = e.getMessage();
                }

                responder.respond(response);
            }
        });



        // Deserializes the message into a NativeAd with this handler's own Gson and asks adsHelper
        // to load it into the WebView. A null message gets no reply at all.
        JsBridge.getInstance().registerHandler("loadNativeAD", new JsBridgeMessages.Handler() {

            private Gson gson = new Gson();

            @Override
            public void handle(String message, JsBridgeMessages.Responder responder) {
                Log.d(TAG, "loadNativeAD message: " + message);
                if (message != null) {
                    NativeAd ad = gson.fromJson(message, NativeAd.class);
                    if (ad != null) {
                        adsHelper.loadAd(ad, webView);
                    }
                    responder.respondEmpty();
                }
            }
        });

        // Same pattern as loadNativeAD, but calls showAd on the parsed ad.
        JsBridge.getInstance().registerHandler("showNativeAD", new JsBridgeMessages.Handler() {

            private Gson gson = new Gson();

            @Override
            public void handle(String message, JsBridgeMessages.Responder responder) {
                Log.d(TAG, "showNativeAD message: " + message);
                if (message != null) {
                    NativeAd ad = gson.fromJson(message, NativeAd.class);

                    if (ad != null) {
                        adsHelper.showAd(ad, webView);
                    }
                    responder.respondEmpty();
                }
            }
        });

        // The web-param preference holds one JSON object as a string, and this merges a pair into
        // it. For example, stored {"a":"1"} and message {"key":"b","value":"2"} give
        // {"a":"1","b":"2"}. A missing key or value reads as "" through optString, so nothing is
        // stored. The reply is empty even when parsing fails.
        JsBridge.getInstance().registerHandler("setValueToApp", new JsBridgeMessages.Handler() {

            @Override
            public void handle(String message, JsBridgeMessages.Responder responder) {
                Log.d(TAG, "setValueToApp message: " + message);

                try {
                    JSONObject data = new JSONObject(message);
                    String key = data.optString("key");
                    String value = data.optString("value");

                    if (!key.isEmpty() && !value.isEmpty()) {
                        String webParam = AppPreferences.getWebParam(getActivity());

                        JSONObject query;
                        if (webParam.isEmpty()) {
                            query = new JSONObject();
                        } else {
                            query = new JSONObject(webParam);
                        }
                        query.put(key, value);
                        AppPreferences.setWebParam(getActivity(), query.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                responder.respondEmpty();
            }
        });
        // Reads from the same stored object. With the example above, key "b" answers {"value":"2"}
        // and an absent key answers {"value":""}. A JSON parse failure answers an empty map
        // without "value".
        JsBridge.getInstance().registerHandler("getValueFromApp", new JsBridgeMessages.Handler() {

            @Override
            public void handle(String message, JsBridgeMessages.Responder responder) {
                Log.d(TAG, "getValueFromApp message: " + message);

                Map<String, String> result = new HashMap<>();

                try {
                    JSONObject data = new JSONObject(message);
                    String key = data.optString("key");

                    String webParam = AppPreferences.getWebParam(getActivity());

                    JSONObject query;
                    if (webParam.isEmpty()) {
                        query = new JSONObject();
                    } else {
                        query = new JSONObject(webParam);
                    }
                    String value = query.optString(key);
                    result.put("value", value);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                responder.respondMap(result);
            }
        });
    }

    /**
     * JavaScript and DOM storage are enabled for the page and the bridge scripts. Mixed content is
     * never allowed, so an https page cannot load http subresources. Third-party cookies are
     * accepted for this WebView only.
     */
    private void configureWebView(final Activity activity, final WebView webView) {

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        WebViewClient webClient = new WebViewClient() {


            // Captured from the connected device when a page starts and cleared when it finishes,
            // so each page start leads to at most one detector injection.
            private boolean streamingSupported;


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ("settings://wifi".equals(url)) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                    return true;
                }

                Boolean handled = handleServiceUrl(url);
                if (handled != null) {
                    return handled;
                }

                if(hostListener != null && UrlChecks.isAppLink(url))
                    return hostListener.handleUrl(url);

                return false;
            }

            // Returns null when UrlRouter cannot handle the URL, so the caller goes on to its next
            // check; otherwise it returns the action's own result. The callback answers false when
            // the fragment is detached or the action is not a ServiceAction.
            private Boolean handleServiceUrl(final String url) {
                if (UrlRouter.canHandle(url)) {
                    final UrlAction action = UrlRouter.parse(url);
                    return action.perform(new UrlAction.Callback() {
                        @Override
                        public boolean execute() {
                            if (!isAdded())
                                return false;
                            if (action instanceof ServiceAction) {
                                ServiceAction serviceAction = (ServiceAction) action;
                                String[] types = serviceAction.getServiceTypes();
                                String callback = serviceAction.getCallbackName();
                                Logger.logVerbose(TAG, "service type " + Arrays.toString(types));
                                // Each recognised type injects its scripts and then calls the
                                // callback. For example, types ["ezchannel","sso"] inject the
                                // detector, call back, inject SSO and call back again. Unknown
                                // types are only logged.
                                for (String type : types) {
                                    switch(type) {
                                        case "all":
                                            injectDetectorScript();
                                            injectSsoScript();
                                            respondCallback(callback);
                                            break;
                                        case "ezchannel":
                                            injectDetectorScript();
                                            respondCallback(callback);
                                            break;
                                        case "sso":
                                            injectSsoScript();
                                            respondCallback(callback);
                                            break;
                                        default:
                                            Logger.logVerbose(TAG, "unhandled service type " + type);
                                            break;
                                    }
                                }
                                return true;
                            }
                            return false;
                        }
                        // Calls the page function named by callback with {"url": url}. For
                        // example, "app.done" becomes app.done({"url":"…"}). The URL goes in
                        // through JSONObject, so it is escaped as a JSON string. Names that fail
                        // CALLBACK_NAME_PATTERN are skipped without a reply.
                        private void respondCallback(String callback) {
                            if (callback != null && CALLBACK_NAME_PATTERN.matcher(callback).matches()) {
                                Logger.logVerbose(TAG, "callback " + callback);
                                JSONObject callbackPayload = new JSONObject();
                                try {
                                    callbackPayload.put("url", url);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                webView.evaluateJavascript(callback + "(" + callbackPayload.toString() + ")", null);
                            }
                        }
                    });
                }
                return null;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading();
                streamingSupported = MiteNorManager.getInstance().getDeviceInfo().supportsHttpStreaming();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoading();
                Log.d(TAG, "onPageFinished: " + url);
                if (streamingSupported) {
                    streamingSupported = false;
                    injectDetectorScript();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError: " + failingUrl + ", code: "+errorCode);
            }

        };
        webView.setWebViewClient(webClient);

        // Page console output is written to the log with its source and line. Returning true marks
        // each message as handled by this client.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage != null) {
                    Log.d(TAG, " **Console [" + consoleMessage.sourceId() + "] (" + consoleMessage.lineNumber() + ") ["+consoleMessage.message()+"]");
                }

                return true;
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof DeviceListListener)) {
            throw new RuntimeException(context.toString() + " must implement DeviceListListener");
        }
        this.deviceListener = (DeviceListListener) context;

        if (getActivity() instanceof MainCallback) {
            hostListener = (MainCallback) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.hotspot_discover_fragment, container, false);

        setHasOptionsMenu(true);

        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });


        updateAiur(false);
        startRelay();
        initWebView(root, savedInstanceState);
        initAdsHelper();
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.discover_menu, menu);
        menuItem = menu.findItem(R.id.menu_refresh);
        updateToolbar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view starts its own relay in onCreateView.
        relayServer.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void showLoading() {
        swipeRefresh.setRefreshing(true);
    }

    private void hideLoading() {
        swipeRefresh.setRefreshing(false);
    }

    @Subscribe
    public void onEvent(RefreshEvent event) {
        if (event.shouldRefresh()) {
            updateAiur(true);
        }
    }

    private void startRelayServer() {
        // A new server is created for every view, using the application context rather than the
        // activity.
        relayServer = new HttpRelayServer(getActivity().getApplicationContext());
        relayServer.start();
    }

    /**
     * The host activity must implement this interface. It receives raw JSON from the playlist and
     * onPlayPlaylist handlers and from the page's getMedia answer.
     */
    public interface DeviceListListener {
        public abstract void onPlaylistCommand(String jsonString);
    }

}
