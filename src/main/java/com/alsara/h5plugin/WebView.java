/*
 * Hosts the configured H5 page in a WebView, exposes Adapter to its script, and preloads one
 * interstitial and one rewarded video. Page events reach requestInterstitial and
 * requestRewardedVideo, which move to the main thread before showing the ad. When an ad closes,
 * the next one is loaded and the page's JavaScript resume() or rewarding() is called. Closing an
 * interstitial also sends a tracking request through sendFloodlight. Close and reload buttons
 * appear after a delay, and the back key either finishes the activity or reloads the start page.
 */
package com.alsara.h5plugin;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.ixralor.AppPreferences;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.net.URL;

public class WebView extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    public RewardedVideoAd rewardedAd;
    /**
     * Set by onRewarded and cleared in loadRewardedAd, so onRewardedVideoCompleted skips resume()
     * once the page has already received rewarding().
     */
    public Boolean rewardPending = false;

    /**
     * Assigned in onCreate; the ad callbacks, sendFloodlight and onKeyDown read it afterwards.
     */
    public android.webkit.WebView webView;

    private ImageButton closeButton;
    private ImageButton reloadButton;

    private void loadInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Clears the flag before fetching the next video, so a reward from the previous video does not
     * suppress resume() for this one.
     */
    private void loadRewardedAd() {
        rewardPending = false;
        rewardedAd.loadAd(getString(StringIds.rewardedAdUnitId), new AdRequest.Builder().build());
    }

    public void requestRewardedVideo() {
        showRewardedVideoSafely();
    }

    /**
     * When no ad is loaded, only a debug line is written and the page gets no callback.
     */
    public void showInterstitial() {
        // Show the ad if it's ready.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            String TAG = "TAG";
            Log.d(TAG, "The interstitial wasn't loaded yet.");
        }
    }

    public void showRewardedVideo() {
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        } else {
            Log.w("sf ", "No ads to show.");
        }
    }

    // Reports the event to the Floodlight tracker in the background.
    public void sendFloodlight(int floodlight_concat) {
        // The millisecond timestamp is appended after ord= at the end, so each request URL
        // differs.
        String date = Long.valueOf(System.currentTimeMillis()).toString();

        String floodlight_suffix = Integer.toString(floodlight_concat);
        String curr_url = webView.getUrl();

        String sm = "";
        String id = "";

        String cpi_url = "";

        String noprotocol = curr_url.replace("http://","").replace("https://","");
        String [] parts = noprotocol.split("/");

        //variables for CPI
        String domain = parts[0];
        if (domain.equals("portal-one.example")) {
            sm = "partner_one";
            id = parts.length > 2 ? parts[2] : "";
        }

        if (domain.equals("www.portal-two.example")) {
            sm = "partner_two";
            id = parts.length > 3 ? parts[3] : "";
        }

        String cat = "FLOODLIGHT_SRC_ID";

        // Builds semicolon-separated key=value pairs: u1 is the partner tag, u2 the id taken from
        // the path, and u3 the caller's number (onAdClosed passes 1).
        String cat_values = "src=" + cat +";type=h5_ga0;cat=h5_ga" + 0 + ";";

        cat_values += "u1=" +  sm + ";";
        cat_values += "u2=" +  id + ";";
        cat_values += "u3=" +  floodlight_suffix + ";";
        cat_values += "dc_lat=;dc_rdid=;tag_for_child_directed_treatment=;tfua=;npa=;";

        // A stage site that is an http(s) URL (AppPreferences.setStageSite) takes the place of
        // the Floodlight host.
        String stage = AppPreferences.getStageSite(this);
        // An http(s) stage site gets exactly one trailing slash: a base ending in "//" or in no
        // slash both end in "/". Any other stage value falls back to the default host.
        cpi_url = (stage.startsWith("http") ? stage.replaceFirst("/*$", "/") : "https://ad.doubleclick.net/") + "ddm/activity/";

        cpi_url += cat_values;
        cpi_url += "ord=";

        cpi_url += date;

        final String cpi_url_final = cpi_url;
        (new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(cpi_url_final);
                    url.openStream().close();

                    Log.d("sfwebview", "load floodlight");
                } catch (Exception e) {
                    Log.d("sfwebview", "load floodlight error:" + e.toString());
                }
            }
        })).start();
    }

    public void showInterstitialSafely() {
        // Showing an ad must happen on the main thread. Calls from the JavaScript bridge thread
        // are posted with runOnUiThread; calls already on the main thread run directly.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInterstitial();
                }
            });
        } else {
            showInterstitial();
        }
    }

    public void showRewardedVideoSafely() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRewardedVideo();
                }
            });
        } else {
            showRewardedVideo();
        }
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityWebView);

        Log.d("sfwebview", getString(StringIds.startupMessage));
        Log.d("sfwebview:appid", getString(StringIds.appId));

        closeButton = findViewById(ViewIds.closeButton);
        reloadButton = findViewById(ViewIds.reloadButton);

        // Both buttons become visible after 10000 ms; the isFinishing check skips this when the
        // activity is already closing.
        closeButton.postDelayed(new Runnable() {
            public void run() {
                if (!isFinishing())
                    closeButton.setVisibility(View.VISIBLE);
            }
        }, 10000);

        reloadButton.postDelayed(new Runnable() {
            public void run() {
                if (!isFinishing())
                    reloadButton.setVisibility(View.VISIBLE);
            }
        }, 10000);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Appending the current time as the ts query parameter gives each reload a
                // distinct URL.
                String date = Long.valueOf(System.currentTimeMillis()).toString();
                String H5_URL = getString(StringIds.h5Url);
                webView.loadUrl(H5_URL.concat("?ts=" + date));
            }
        });

        webView = findViewById(ViewIds.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Registered before the first loadUrl, so the initial page can reach Adapter as
        // window.AnalyticsWebInterface.
        webView.addJavascriptInterface(new Adapter(this), "AnalyticsWebInterface");


        String date = Long.valueOf(System.currentTimeMillis()).toString();
        String H5_URL = getString(StringIds.h5Url);
        webView.loadUrl(H5_URL.concat("?ts=" + date));


        MobileAds.initialize(this, getString(StringIds.appId));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(StringIds.interstitialAdUnitId));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                webView.loadUrl( "javascript:resume()");
                // After the page is resumed, a fresh interstitial is requested so the next
                // requestInterstitial finds one loaded.
                loadInterstitial();

                sendFloodlight(1);
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

        });

        loadInterstitial();

        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {  }

            @SuppressLint("CutPasteId")
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
            }

            @SuppressLint("CutPasteId")
            @Override
            public void onRewardedVideoAdOpened() {
                if (rewardedAd.isLoaded())
                    webView.loadUrl("javascript:resume()");
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @SuppressLint("CutPasteId")
            @Override
            public void onRewardedVideoAdClosed() {
                // Fetches the next video, which also clears rewardPending for it.
                loadRewardedAd();
            }

            @Override
            public void onRewarded(RewardItem reward) {
                rewardPending = true;
                // The reward type is placed inside a single-quoted JavaScript string literal.
                webView.loadUrl("javascript:rewarding('" + reward.getType() + "')");
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @SuppressLint("CutPasteId")
            @Override
            public void onRewardedVideoCompleted() {
                // Only resumes the page when onRewarded has not already notified it.
                if (!rewardPending)
                    webView.loadUrl("javascript:resume()");
            }

        });

        loadRewardedAd();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String H5_URL = getString(StringIds.h5Url);
            // Compares the current URL without its query with the configured URL, e.g.
            // "<h5Url>?ts=123" gives "<h5Url>". A match finishes the activity; otherwise the start
            // page is reloaded. Returning true consumes the key, so the default back handling
            // never runs.
            if (H5_URL.equals(this.webView.getUrl().split("\\?")[0])){
                finish();
            }else{
                reloadButton.callOnClick();
            }
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    public void requestInterstitial() {
        // Adapter calls this from the JavaScript bridge thread; the safe variant hops to the main
        // thread.
        showInterstitialSafely();
    }
}
