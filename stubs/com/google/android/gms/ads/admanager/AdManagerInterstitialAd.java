// Stand-in for the Google Mobile Ads SDK's Ad Manager interstitial: loads empty; showing it shows
// nothing.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenAd;

public class AdManagerInterstitialAd extends FullScreenAd {
    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        post(() -> callback.onAdLoaded(new AdManagerInterstitialAd()));
    }

    public void show(Activity activity) {
        showEmpty();
    }
}
