/*
 * Loads and shows rewarded ads for one ad unit, and reports each load, full-screen and reward
 * event by name through the helper. A load started by loadAd only stores the ad. displayAd(false)
 * marks that the ad should appear once loaded and starts a load, while displayAd(true) shows the
 * stored ad. All SDK calls are posted to a Handler on the main looper. The stored ad and the
 * showWhenLoaded flag are the mutable state linking the public calls to the SDK callbacks.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.lorsato.miraapp.helper.NativeAdsHelper;

public class RewardedAdController implements AdController {
    private final Activity activity;
    Handler handler;
    /**
     * Latest successfully loaded ad, kept after showing until a new load replaces it.
     */
    private RewardedAd rewardedAd;
    /**
     * True from displayAd(false) until a load finishes; whichever pending load finishes first
     * clears it and, on success, shows its ad.
     */
    private boolean showWhenLoaded;
    private NativeAd adUnit;
    private NativeAdsHelper adsHelper;

    public RewardedAdController(Context context, NativeAd adUnit, NativeAdsHelper adsHelper) {
        this.handler = new Handler(Looper.getMainLooper());
        this.showWhenLoaded = false;
        this.adUnit = adUnit;
        this.adsHelper = adsHelper;
        // A non-Activity context throws ClassCastException.
        this.activity = (Activity) context;
    }

    private void requestAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The ad unit's ID selects which rewarded ad is requested; the request itself
                // carries no options.
                RewardedAd.load(activity, adUnit.getAdID(), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        super.onAdLoaded(ad);
                        rewardedAd = ad;
                        adsHelper.reportStatus(adUnit, "onAdLoaded");
                        // The ad is shown only for the load that displayAd(false) asked for; a
                        // later loadAd only caches the next one.
                        if (showWhenLoaded) {
                            showWhenLoaded = false;
                            showAd();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Without this reset, a pending display request would survive a failed
                        // load and fire on a later unrelated loadAd.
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
                // Without a loaded ad, displayAd(true) ends here with no show and no report.
                if (rewardedAd != null) {
                    // The only reward handling here is reporting "onUserEarnedReward"; the
                    // RewardItem's type and amount are not read.
                    rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            adsHelper.reportStatus(adUnit, "onUserEarnedReward");
                        }
                    });
                    // Set after show; forwards each full-screen lifecycle event by name.
                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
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
            // Set first so that the load posted next shows the ad when it arrives.
            showWhenLoaded = true;
            requestAd();
        }

    }

    @Override
    public void loadAd() {
        requestAd();
    }
}
