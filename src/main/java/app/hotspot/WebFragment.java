/*
 * Runs an in-app browser page: a JavaScript-enabled WebView whose navigation is filtered and
 * routed, into which a downloaded script and a loader script are injected, and whose page script
 * reaches native code through handlers registered on the JsBridge singleton. onCreateView
 * downloads the script, starts a local relay server, binds the URL bar and web view, and creates
 * the ad helper; init then loads the home URL once, after the window has focus. Page callbacks
 * drive the progress bar and the back/forward menu items, and inject the video detector when the
 * connected device reports HTTP streaming. The relay lives from onCreateView to onDestroyView, the
 * EventBus subscription from onCreate to onDestroy.
 */
package app.hotspot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.demo.DemoDeviceInfo;
import com.lorsato.miraapp.helper.NativeAdsHelper;
import com.lorsato.miraapp.http.HttpRelayServer;
import com.lorsato.miraapp.view.horizontalviewpagerwebview.CustomViewPager;
import com.lorsato.miraapp.view.horizontalviewpagerwebview.CustomWebView;

import ads.NativeAd;
import app.controller.DeviceListListener;
import app.controller.MiteNorManager;
import app.event.ConnectionEvent;
import app.ixralor.AppPreferences;
import app.ixralor.IxraLor;
import app.javascript.JavaScriptHelper;
import app.jsbridge.JsBridge;
import app.jsbridge.JsBridgeMessages;
import app.listener.HotspotStateListener;
import app.util.Logger;
import app.listener.BackPressListener;
import app.listener.ToolbarListener;
import app.routing.MainCallback;
import app.routing.UrlRouter;
import app.routing.action.ServiceAction;
import app.routing.action.UrlAction;
import app.routing.action.UrlChecks;
import g2.AppUtils;
import g2.FileDownloader;
import g2.UrlUtils;
import fragment.WebPageFragment;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class WebFragment extends Fragment implements BackPressListener, ToolbarListener, HotspotStateListener, Initializable,
        WebPageFragment {
    /**
     * Applied to the web view's settings and written to the default preferences on every
     * configureWebView call; it is public and not final, so a change made before the view is bound
     * takes effect there.
     */
    public static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 5.0; Mitenor Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36/mitenor";
    private static final String TAG = "WebFragment";
    private MenuItem refreshItem;
    private MenuItem forwardItem;
    private MenuItem backItem;
    private MenuItem homeItem;
    private EditText urlEditText;
    private ProgressBar progressBar;
    private CustomWebView webView = null;
    private HttpRelayServer relayServer = null;
    private NativeAdsHelper nativeAdsHelper;
    /**
     * Holds the script text last chosen by injectVideoDetector; getAppInfo reports its version,
     * and it stays null until the first injection.
     */
    private String aiurScript = null;
    private JavaScriptHelper aiurHelper = new JavaScriptHelper();
    private DeviceListListener deviceListListener;
    /**
     * True from onPageStarted until onPageFinished; the refresh menu item reads it to choose
     * between stopping the load and reloading.
     */
    private boolean loading = false;
    /**
     * Set once by init and never cleared; isReady returns it.
     */
    private boolean initialized = false;
    /**
     * The host activity when it implements HotspotStateListener, otherwise null; onStateChanged
     * forwards to it.
     */
    private HotspotStateListener hotspotListener;
    /**
     * The host activity when it implements MainCallback; shouldOverrideUrlLoading hands it app
     * links, and with no such host those links load in the web view.
     */
    private MainCallback hostListener;

    /**
     * Builds a new list on each call. Every entry begins with "//", and isBlockedUrl tests it as a
     * plain substring, so it matches a host right after any scheme, and also anywhere else in the
     * URL, such as inside a query string.
     */
    private List<String> getBlackListedAdUrl() {
        List<String> blackLists = new ArrayList<>();
        blackLists.add("//www.adcash.com");
        blackLists.add("//ziflx.trackvoluum.com");
        blackLists.add("//defend-android.com");
        blackLists.add("//yepwin.com");
        blackLists.add("//onclickads.net");
        blackLists.add("//admin.appnext.com");
        return blackLists;
    }

    /**
     * The listener runs later, after the download completes, so the fragment may be gone by then.
     * Versions are compared as Java strings, character by character: stored "1.2" and downloaded
     * "1.3" gives a negative result and the new script is saved. When either version cannot be
     * parsed, nothing is saved.
     */
    private void updateAiur(final boolean reloadAfter) {
        FileDownloader downloader = new FileDownloader(IxraLor.getAiurDownloadUrl(getActivity()));
        downloader.download(new FileDownloader.DownloadListener() {
            @Override
            public void onDownloaded(String data) {
                Log.d(TAG, "Aiur downloaded from cloud.");

                // Without an activity there are no preferences to read or write, so the downloaded
                // data is dropped.
                if (getActivity() != null) {
                    // Save the downloaded script when it is newer than the stored one.
                    String downloadedVersion = aiurHelper.parseScriptVersion(data);
                    String storedVersion = aiurHelper.parseScriptVersion(aiurHelper.selectLatestScript(getActivity(), null));

                    if (null!=downloadedVersion && null!=storedVersion && storedVersion.compareTo(downloadedVersion) < 0) {
                        Log.d(TAG, "Save downloaded version: " + downloadedVersion);
                        aiurHelper.saveStoredScript(getActivity(), data);
                        // Reloading fires onPageFinished again, and injectVideoDetector then
                        // selects the newly saved script.
                        webView.reload();
                    } else {
                        Log.d(TAG, "Has no update for Aiur");
                    }
                    // Set by the connection event; the home page loads whether or not a newer
                    // script was saved, so when one was saved, the reload above is followed by
                    // this load.
                    if (reloadAfter) {
                        webView.loadUrl(IxraLor.getHomeUrl(getActivity()));
                    }
                }
            }
        });
    }

    /**
     * Returns true only when it consumed a back step; onBackPressed passes the result on, so on
     * false the host handles back itself.
     */
    private boolean goBackInWebView() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else
        return false;
    }

    private void goForwardInWebView() {
        if (webView != null && webView.canGoForward())
            webView.goForward();
    }

    /**
     * The loadNativeAD and showNativeAD bridge handlers use this helper with the web view.
     */
    private void initNativeAds() {
        nativeAdsHelper = new NativeAdsHelper(getActivity());
    }

    /**
     * Runs on the IME "Go" action or on an Enter key event; any other action returns false, so the
     * system handles it.
     */
    private void bindUrlEditor(View view) {
        urlEditText = view.findViewById(R.id.edit_url);
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_GO == actionId ||
                        (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                    // Focus moves to the web view before the load, so the URL field stops taking
                    // keystrokes.
                    webView.requestFocus();
                    String url = v.getText().toString();
                    // The search template is chosen from the default locale's country. The typed
                    // text and this template go to UrlUtils.resolveUrl, whose result replaces url.
                    String searchUrl = isChinaLocale(getActivity()) ? "http://www.baidu.com/s?wd=%s" : "http://www.google.com/m?q=%s";
                    url = UrlUtils.resolveUrl(searchUrl, v.getText().toString(), true);
                    // On a null result nothing loads and the keyboard stays open, but the action
                    // is still consumed by returning true.
                    if (url!=null) {
                        webView.loadUrl(url);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Settings and clients are applied before the bridge is attached, so the bridge sees a view
     * that already has JavaScript enabled.
     */
    private void bindWebView(View view, Bundle savedInstanceState) {
        webView = view.findViewById(R.id.wv_main);
        webView.setFragment(this);
        configureWebView(getActivity(), webView);
        registerJsBridge(getActivity(), webView);
    }

    private void startRelay() {
        startRelayServer();
    }

    /**
     * Does nothing until the web view is bound; the script's result is discarded.
     */
    private void evaluateScript(String script) {
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript(script, null);
    }

    /**
     * Needs both an activity and a running relay; otherwise nothing is injected. The full script
     * is built from the relay's URL and the latest stored script, and that script is also kept in
     * aiurScript for getAppInfo.
     */
    private void injectVideoDetector() {
        Logger.logVerbose(TAG, "injectJavaScriptToDetectVideoElement");
        if (getActivity() == null) {
            return;
        }
        if (relayServer != null) {
            String loadAiurScript = aiurScript = aiurHelper.selectLatestScript(getActivity(), null);
            String proxyAddr = relayServer.getUrl();
            String injectScript = aiurHelper.buildFullScript(getActivity(), proxyAddr, loadAiurScript);
            JavaScriptHelper.evaluateScript(getActivity(), webView, injectScript);
        }
    }

    /**
     * The loader script is read from resources; if it is missing, the exception is printed and
     * nothing is injected.
     */
    private void injectSsoScript() {
        Logger.logVerbose(TAG, "injectSSOProxyJavaScript");
        try {
            String script = aiurHelper.getLoaderScript(getActivity());
            evaluateScript(script);
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Check if the item is an ad that we want to kill.
     * @return true if is a blocked ad url, false otherwise.
     */
    private boolean isBlockedUrl(String url) {
        if (url != null ) {
            List<String> urls = getBlackListedAdUrl();
            for (String u : urls) {
                if (url.indexOf(u) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads only the JVM default locale and ignores c; a country of "CN" in any letter case
     * counts.
     */
    private boolean isChinaLocale(Context c) {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        if (country.equalsIgnoreCase("CN"))
            return true;
        return false;
    }

    private void reloadPage() {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * commit writes synchronously on the calling thread, here the main thread during view setup.
     */
    private void saveUserAgent(String userAgent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("com.lorsato.miraapp.user_agent", userAgent);
        editor.commit();
    }

    /**
     * Attaches the singleton bridge to this activity and view, then registers native handlers by
     * name. Each handler gets the page's message string and a responder for the reply.
     */
    private void registerJsBridge(final Activity activity, final WebView targetView) {

        JsBridge.getInstance().attach(activity, targetView);

        JsBridge.getInstance().registerHandler("getAppInfo", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String data, final JsBridgeMessages.Responder responder) {
                // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be called on the
                // main thread, so it runs in doInBackground and the reply is built in
                // onPostExecute.
                AsyncTask<Void, Void, AdvertisingIdClient.Info> task = new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {

                    @Override
                    protected AdvertisingIdClient.Info doInBackground(Void... params) {
                        // A detached fragment has no activity to pass in, so no lookup is
                        // attempted.
                        if (!isAdded())
                            return null;
                        AdvertisingIdClient.Info adInfo = null;
                        try {
                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
                        } catch (IOException e) {
                            // Unrecoverable error connecting to Google Play services.
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            // Google Play services is not available entirely.
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            // Encountered a recoverable error connecting to Google Play services.
                            e.printStackTrace();
                        }
                        // Each caught failure leaves adInfo null, so the reply simply has no
                        // "adid" entry.
                        return adInfo;
                    }

                    @Override
                    protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
                        // The page still gets a reply, an empty one, when the fragment went away
                        // during the lookup.
                        if (!isAdded()) {
                            responder.respondEmpty();
                            return;
                        }

                        Map<String, String> values = new HashMap<String, String>();
                        values.put("os", AppUtils.getPlatformName());
                        values.put("osVersion", AppUtils.getOsVersion());
                        values.put("appVersion", AppUtils.getAppVersion(getActivity()));
                        values.put("protocolVersion", AppUtils.getProtocolVersion(getActivity()));
                        // Reports the version of the script last injected, not of the one stored
                        // most recently.
                        values.put("aiurVersion", new JavaScriptHelper().parseScriptVersion(aiurScript));
                        values.put("locale", AppUtils.getCountryCode());
                        values.put("language", AppUtils.getLocaleString());
                        values.put("appId", AppUtils.getAppPackage(getActivity()));
                        values.put("preferredStorage", AppUtils.getPreferredStorage(getActivity()));
                        values.put("deviceToken", AppUtils.getDeviceToken());
                        if (adInfo!=null) {
                            String adid = adInfo.getId();
                            if (null!=adid)
                                values.put("adid", adid);
                        }

                        long firstLaunchTime = AppPreferences.getFirstLaunchTime(getActivity());
                        String mobileRegToken = AppPreferences.getToken(getActivity());
                        values.put("mobile-registration-token", mobileRegToken);
                        // The stored time is in milliseconds and is sent in whole seconds:
                        // 12345678 becomes "12345".
                        values.put("app-first-launch-time", String.valueOf(firstLaunchTime/ 1000));
                        // The tokens and the advertising id go to the app's own pages only.
                        if (!IxraLor.isHomeOrigin(getActivity(), targetView.getUrl()))
                            values.keySet().removeAll(Arrays.asList("deviceToken", "adid", "mobile-registration-token"));

                        // The reply is built from the map after the key removal above, so pages of
                        // other origins get every field except those three keys.
                        responder.respondMap(values);
                    }
                };
                task.execute();
            }
        });

        // Parses the message as JSON and, on success, calls the page's "getMedia" handler with the
        // same JSON; the page's answer then goes to the host's DeviceListListener. When parsing
        // fails, the else branch replies to this message directly.
        JsBridge.getInstance().registerHandler("onplay", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String data, JsBridgeMessages.Responder responder) {
                Logger.logVerbose(TAG, "onplay handle: " + data);
                JSONObject params = null;
                try {
                    params = new JSONObject(data);
                } catch (JSONException e) {
                    Logger.logError(TAG, "Failed to parse into json object of message: " + data);
                }

                if (params != null) {
                    JsBridge.getInstance().callHandler("getMedia", params.toString(), new JsBridgeMessages.Handler() {
                        @Override
                        public void handle(String data, JsBridgeMessages.Responder responder) {
                            // The getMedia round trip is answered with an empty string on success
                            // or with the exception's message on failure.
                            String response = "";
                            try {
                                deviceListListener.handleMedia(data);
                            } catch (Exception e) {
                                Logger.logError(TAG, e.getMessage());
                                response = e.getMessage();
                            }
                            responder.respond(response);
                        }
                    });
                } else {
                    responder.respond("MediaId: " + params + "is  handled");
                }
            }
        });

        // A demo device gets an empty reply; any other device is sent as JSON. A JSONException is
        // only logged.
        JsBridge.getInstance().registerHandler("getConnectedDevice", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String data, JsBridgeMessages.Responder responder) {
                try {
                    DeviceInfo deviceInfo = MiteNorManager.getInstance().getDeviceInfo();
                    if (deviceInfo instanceof DemoDeviceInfo) {
                        responder.respondEmpty();
                    } else {
                        responder.respondJson(AppUtils.getDeviceJson(deviceInfo));
                    }
                } catch (JSONException e) {
                    Logger.logError(TAG, "Cannot getConnectedDevice for device: " + MiteNorManager.getInstance().getDeviceInfo() + " with error: " + e.getMessage());
                }
            }

        });


        // The message goes straight to the host's DeviceListListener, which onAttach guarantees is
        // set; the reply is empty on success or the exception's message.
        JsBridge.getInstance().registerHandler("playlist", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String data, JsBridgeMessages.Responder responder) {
                Logger.logVerbose(TAG, "playlist handle: " + data);
                String response = "";
                try {
                    deviceListListener.handleMedia(data);
                } catch (Exception e) {
                    Logger.logError(TAG, e.getMessage());
                    response = e.getMessage();
                }
                responder.respond(response);
            }
        });

        // Same flow as "playlist": the data goes to the listener, and the reply is empty or the
        // exception's message.
        JsBridge.getInstance().registerHandler("onPlayPlaylist", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String data, JsBridgeMessages.Responder responder) {
                Logger.logVerbose(TAG, "onPlayPlaylist handle: " + data);
                String response = "";
                try {
                    deviceListListener.handleMedia(data);
                } catch (Exception e) {
                    Logger.logError(TAG, e.getMessage());
                    response = e.getMessage();
                }
                responder.respond(response);
            }
        });

        // getString throws when "url" is missing, so a message without it falls to the
        // JSONException catch and gets no reply. A link that no app can open is only logged, and
        // the page still gets its empty reply.
        JsBridge.getInstance().registerHandler("onUserClickAd", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String data, JsBridgeMessages.Responder responder) {
                Logger.logVerbose(TAG, "onUserClickAd: " + data);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                    String clickUrl = jsonObject.getString("url");
                    if (clickUrl!=null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(clickUrl));
                        // Only an app that opens links from web pages takes it, as a browser does.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    responder.respondEmpty();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        JsBridge.getInstance().registerHandler("loadNativeAD", new JsBridgeMessages.Handler() {
            // One Gson instance is kept per handler and reused across messages.
            private Gson gson = new Gson();
            @Override
            public void handle(String data, JsBridgeMessages.Responder responder) {
                Log.d(TAG, "loadNativeAD message: " + data);
                // A null message gets no reply. A message that Gson maps to null is answered empty
                // without loading anything.
                if (data!=null) {
                    NativeAd item = gson.fromJson(data, NativeAd.class);
                    if (item != null) {
                        nativeAdsHelper.loadAd(item, targetView);
                    }
                    responder.respondEmpty();
                }
            }
        });

        // Mirrors loadNativeAD but shows the ad instead of loading it.
        JsBridge.getInstance().registerHandler("showNativeAD", new JsBridgeMessages.Handler() {
            private Gson gson = new Gson();

            @Override
            public void handle(String data, JsBridgeMessages.Responder responder) {
                Log.d(TAG, "showNativeAD message: " + data);
                if (data!=null) {
                    NativeAd item = gson.fromJson(data, NativeAd.class);
                    if (item != null) {
                        nativeAdsHelper.showAd(item, targetView);
                    }
                    responder.respondEmpty();
                }
            }
        });

        // Keeps every key/value pair in one JSON object stored as a string preference. Stored
        // {"a":"1"} with message {"key":"b","value":"2"} becomes {"a":"1","b":"2"}, and an
        // existing key is overwritten. optString yields "" for a missing field, so a pair with an
        // empty key or value is ignored.
        JsBridge.getInstance().registerHandler("setValueToApp", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String message, JsBridgeMessages.Responder responder) {
                Log.d(TAG, "setValueToApp message: " + message);
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String key = jsonObject.optString("key");
                    String value = jsonObject.optString("value");
                    if (!key.isEmpty() && !value.isEmpty()) {
                        String webParam = AppPreferences.getWebParam(getActivity());
                        JSONObject item = (webParam.isEmpty())?new JSONObject():new JSONObject(webParam);

                        item.put(key, value);
                        AppPreferences.setWebParam(getActivity(), item.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The reply is empty whether the value was stored, ignored or unparseable.
                responder.respondEmpty();
            }
        });

        // Replies {"value": v}; a key that is absent from the stored object gives "", and an
        // unparseable message gives an empty map.
        JsBridge.getInstance().registerHandler("getValueFromApp", new JsBridgeMessages.Handler() {
            @Override
            public void handle(String message, JsBridgeMessages.Responder responder) {
                Log.d(TAG, "getValueFromApp message: " + message);
                Map<String, String> values = new HashMap<String, String>();
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String key = jsonObject.optString("key");
                    String webParam = AppPreferences.getWebParam(getActivity());
                    JSONObject item = (webParam.isEmpty())?new JSONObject():new JSONObject(webParam);
                    String value = item.optString(key);
                    values.put("value", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                responder.respondMap(values);
            }
        });
    }

    /**
     * Sets up JavaScript, DOM storage and zoom on the view, then installs the navigation client
     * and the chrome client that drive this fragment's UI.
     */
    private void configureWebView(final Activity activity, final WebView targetView) {
        WebSettings settings = targetView.getSettings();
        settings.setJavaScriptEnabled(true);
        // With multiple windows off, links that ask for a new window load in this same view.
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        // An HTTPS page in this view cannot load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Third-party cookies are accepted for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(targetView, true);
        saveUserAgent(USER_AGENT);

        settings.setUserAgentString(USER_AGENT);

         targetView.setWebViewClient(new WebViewClient() {

             // Set per load in onPageStarted and cleared once the injection runs.
             private boolean streamingSupported;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The URL bar shows the address being loaded, including redirects.
                urlEditText.setText(url);
                progressBar.setVisibility(View.VISIBLE);
                updateNavigationButtons();
                loading = true;

                // Whether the connected device supports HTTP streaming is read once, at the start
                // of each load.
                streamingSupported = MiteNorManager.getInstance().getDeviceInfo().supportsHttpStreaming();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError: " + failingUrl + ", code: " + errorCode);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
                updateNavigationButtons();
                loading = false;
                Log.d(TAG, "onPageFinished: " + url);
                // Clearing the flag means a further onPageFinished without a new onPageStarted
                // does not inject again.
                if (streamingSupported) {
                    streamingSupported = false;
                    injectVideoDetector();
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Covers history changes that don't start a page load, keeping back/forward in
                // step.
                updateNavigationButtons();
            }

            @Nullable
            private Boolean handleServiceUrl(final String url) {

                if (UrlRouter.canHandle(url)) {

                    final UrlAction action = UrlRouter.parse(url);

                    return action.perform(new UrlAction.Callback() {
                        @Override
                        public boolean execute() {
                            if (action instanceof ServiceAction) {
                                ServiceAction theAction = (ServiceAction) action;
                                String[] serviceTypes = theAction.getServiceTypes();
                                String callbackName = theAction.getCallbackName();

                                Logger.logVerbose(TAG, "service type " + Arrays.toString(serviceTypes));
                                // The page callback runs once per listed type: types
                                // ["sso","ezchannel"] call it twice. "all" injects both scripts
                                // but still calls it only once. Unknown types are logged and
                                // skipped.
                                for (String type : serviceTypes) {
                                    switch (type) {
                                        case "sso":
                                            injectSsoScript();
                                            callback(callbackName);
                                            break;
                                        case "ezchannel":
                                            injectVideoDetector();
                                            callback(callbackName);
                                            break;
                                        case "all":
                                            injectVideoDetector();
                                            injectSsoScript();
                                            callback(callbackName);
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

                        // Builds a call such as onReady({"url":"app:open"}) for callback "onReady"
                        // and URL "app:open". With no callback name, nothing runs.
                        private void callback(String callbackName) {
                            if (callbackName != null) {
                                Logger.logVerbose(TAG, "callback " + callbackName);
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("url", url);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String script = callbackName + "(" + params.toString() + ")";
                                targetView.evaluateJavascript(script, null);
                            }
                        }
                    });
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Activity activity = (Activity) view.getContext();
                if (uri.getScheme().equals("market") || url.indexOf("play.google.com/store/apps/details?id=") >= 0) {
                    String newUrl = "market://details?id=" + url.substring(url.indexOf("id=") + 3);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    try
                    {
                        intent.setData(Uri.parse(newUrl));
                        activity.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // With no app for the market scheme, the same id is opened as an http
                        // store page.
                        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + url.substring(url.indexOf("id=") + 3)));
                        activity.startActivity(intent);
                        return true;
                    }
                } else if (uri.getScheme().toLowerCase().startsWith("mailto")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                    return true;
                } else if ("settings://wifi".equals(url)) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                    return true;
                } else if (isBlockedUrl(url)) {
                    return true;
                }

                Boolean handled = handleServiceUrl(url);
                if (handled != null) {
                    return handled.booleanValue();
                }
                // App links are passed to the host, and its return value decides whether the web
                // view skips them.
                if (hostListener != null && UrlChecks.isAppLink(url))
                    return hostListener.handleUrl(url);

                // A URL that java.net.URI rejects is only logged; the method still returns false.
                try {
                    URI uri1 = new URI(url);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        targetView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the message as handled, after it has been logged here.
                if (consoleMessage != null) {
                    Log.d(TAG, " **Console [" + consoleMessage.sourceId() + "] (" + consoleMessage.lineNumber() + ") [" + consoleMessage.message() + "]");
                }
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create();
                dialog.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView v, int progress) {
                // At 100 the bar hides; below that it shows the current value.
                if (progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                    progressBar.invalidate();
                }
            }
        });
        // Sets the menu items' initial state; if the menu is not inflated yet, the items are null
        // and nothing changes.
        updateNavigationButtons();
    }

    /**
     * Uses the application context rather than the activity. Each call creates and starts a new
     * server.
     */
    private void startRelayServer() {
        relayServer = new HttpRelayServer(getActivity().getApplicationContext());
        relayServer.start();
    }

    private void stopPageLoading() {
        if (webView != null)
            webView.stopLoading();
    }

    /**
     * Both enabled state and icon follow canGoBack and canGoForward; items not yet inflated are
     * skipped.
     */
    private void updateNavigationButtons() {
        if (webView != null) {
            if (backItem != null) {
                backItem.setEnabled(webView.canGoBack());
                backItem.setIcon(webView.canGoBack() ? R.drawable.icon_left_m1 : R.drawable.icon_left_m0);
            }
            if (forwardItem != null) {
                forwardItem.setEnabled(webView.canGoForward());
                forwardItem.setIcon(webView.canGoForward() ? R.drawable.icon_right_m1 : R.drawable.icon_right_m0);
            }
        }
    }

    /**
     * Needs the web view to be bound already, that is, after onCreateView.
     */
    public void loadUrl(String url)
    {
        webView.loadUrl(url);
    }

    /** Scrolled past its edge, the web view lets the pager around this page take the swipe. */
    @Override
    public void setOverScrolled(boolean overScrolled) {
        View page = getView();
        if (page != null && page.getParent() instanceof CustomViewPager) {
            ((CustomViewPager) page.getParent()).setPagingEnabled(overScrolled);
        }
    }

    /**
     * Returns false when there is no history to go back through, leaving back to the host.
     */
    @Override
    public boolean onBackPressed() {
        return goBackInWebView();
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    /**
     * Always returns true after setting the title; called from onCreateOptionsMenu too.
     */
    @Override
    public boolean updateToolbar() {
        Toolbar tbar = getActivity().findViewById(R.id.toolbar);
        tbar.setTitle(R.string.nav_mona);
        return true;
    }

    @Override
    public void init() {

        if (initialized || !getActivity().hasWindowFocus())
            return;
        initialized = true;

        if (webView!=null)
            webView.loadUrl(IxraLor.getHomeUrl(getActivity()));
    }

    @Override
    public void onStateChanged(Boolean state) {
        if (null!=hotspotListener) hotspotListener.onStateChanged(state);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DeviceListListener) {
            deviceListListener = (DeviceListListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement DeviceListListener");
        }
        if (getActivity() instanceof HotspotStateListener) {
            hotspotListener = (HotspotStateListener) getActivity();
        }

        if (getActivity() instanceof MainCallback) {
            hostListener = (MainCallback) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);

        homeItem = menu.findItem(R.id.action_home);
        refreshItem = menu.findItem(R.id.action_refresh);
        backItem = menu.findItem(R.id.action_back);
        forwardItem = menu.findItem(R.id.action_forward);

        updateToolbar();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        progressBar = view.findViewById(R.id.pb_main);
        updateAiur(false);
        startRelay();
        bindUrlEditor(view);
        bindWebView(view, savedInstanceState);
        initNativeAds();
        return view;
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

    @Subscribe
    public void onEvent(ConnectionEvent event) {
        if (event.isConnected())
            updateAiur(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_home == item.getItemId()) {
            loadUrl(IxraLor.getHomeUrl(getActivity()));

        } else if (R.id.action_refresh == item.getItemId()) {
            if (loading) {
                stopPageLoading();
            } else {
                reloadPage();
            }
        } else if (R.id.action_back == item.getItemId()) {
            goBackInWebView();
        } else if (R.id.action_forward == item.getItemId()) {
            goForwardInWebView();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
