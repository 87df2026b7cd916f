/*
 * Wraps loading and showing of one Ad Manager interstitial for a single ad unit, and reports every
 * load and full-screen event by name to the helper. loadAd only fetches and caches an ad.
 * displayAd either shows the cached ad or fetches one and shows it as soon as it arrives. Both
 * paths post their work to a main-looper Handler, so the SDK load and show calls start on the UI
 * thread. The loaded ad and the showWhenLoaded flag link a request to its later display.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.lorsato.miraapp.helper.NativeAdsHelper;

public class AdManagerInterstitialController implements AdController {
    /**
     * Cast from the constructor's Context because show needs an Activity.
     */
    private final Activity activity;
    private Handler handler;
    /**
     * Holds the most recent successfully loaded ad; a show does not clear it, so only the next
     * successful load replaces it.
     */
    private AdManagerInterstitialAd adManagerInterstitialAd;
    /**
     * Set only by displayAd(false) and cleared by the next load result, whether it succeeds or
     * fails.
     */
    private boolean showWhenLoaded;
    private NativeAd adUnit;
    private NativeAdsHelper adsHelper;

    public AdManagerInterstitialController(Context context, NativeAd adUnit, NativeAdsHelper adsHelper) {
        this.handler = new Handler(Looper.getMainLooper());
        this.showWhenLoaded = false;
        this.adUnit = adUnit;
        this.adsHelper = adsHelper;
        // Passing a Context that is not an Activity throws ClassCastException here.
        this.activity = (Activity) context;
    }

    private void requestAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdManagerInterstitialAd.load(activity, adUnit.getAdID(), new AdManagerAdRequest.Builder().build(), new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd ad) {
                        super.onAdLoaded(ad);
                        adManagerInterstitialAd = ad;
                        adsHelper.reportStatus(adUnit, "onAdLoaded");
                        // The ad is shown only for the load that displayAd(false) asked for; a
                        // later loadAd only caches the next one.
                        if (showWhenLoaded) {
                            // Cleared before showAd, so with loadAd then displayAd(false) both
                            // loads pending, the first to finish is shown and the second only
                            // caches.
                            showWhenLoaded = false;
                            showAd();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Clearing the flag on failure keeps a later plain loadAd from showing an
                        // ad that was requested earlier.
                        showWhenLoaded = false;
                        adsHelper.reportStatus(adUnit, "onAdFailedToLoad");
                    }
                });
            }
        });

    }

    private void showAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no ad loaded yet, for example displayAd(true) before any load succeeded,
                // nothing is shown and nothing is reported.
                if (adManagerInterstitialAd != null) {
                    adManagerInterstitialAd.show(activity);
                    // Each event this callback receives is forwarded to reportStatus under its own
                    // method name.
                    adManagerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            adsHelper.reportStatus(adUnit, "onAdClicked");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            adsHelper.reportStatus(adUnit, "onAdDismissedFullScreenContent");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            adsHelper.reportStatus(adUnit, "onAdFailedToShowFullScreenContent");
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                            adsHelper.reportStatus(adUnit, "onAdImpression");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            adsHelper.reportStatus(adUnit, "onAdShowedFullScreenContent");
                        }
                    });
                }
            }
        });

    }

    @Override
    public void displayAd(boolean alreadyLoaded) {
        if (alreadyLoaded) {
            showAd();
        } else {
            // The flag is set before the request is posted, so the load callback sees it when the
            // ad arrives.
            showWhenLoaded = true;
            requestAd();
        }

    }

    @Override
    public void loadAd() {
        requestAd();
    }
}
