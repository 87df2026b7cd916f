/*
 * Loads an app-open ad and shows it each time the app process comes to the foreground. The
 * constructor registers for activity callbacks, which track the activity to show the ad over, and
 * for the process lifecycle, whose ON_START calls showAdIfAvailable. A loaded ad counts as usable
 * for four hours after loadTime. After the ad is dismissed it is dropped and a new one is loaded.
 * isShowingAd is static, so a second show is refused while an ad is on screen.
 */
package com.lorsato.miraapp.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.lorsato.miraapp.MiraApplication;

import java.util.Date;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private static final String ADMOB_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static boolean isShowingAd = false;
    private MiraApplication application;
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private Activity currentActivity;
    private long loadTime = 0;

    public AppOpenManager(MiraApplication application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();

    }

    private boolean wasLoadedWithin(long lessThanNumHours) {
        long diff = new Date().getTime() - this.loadTime;
        // Example: 4 hours gives 3600000 * 4 = 14,400,000 ms, computed as long because
        // lessThanNumHours is long. With loadTime still 0 the difference is the whole current
        // epoch time, so this returns false.
        return diff < (3600000 * lessThanNumHours);
    }

    public void loadAd() {
        // A fresh ad is kept; a missing or expired one leads to a new request.
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        // The arrival time is stored so isAdAvailable can age the ad.
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                };
        AdRequest request = createAdRequest();
        // Loads with the application context rather than an activity, in portrait orientation.
        AppOpenAd.load(this.application, ADMOB_AD_UNIT_ID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, this.loadCallback);
    }

    public boolean isAdAvailable() {
        return this.appOpenAd != null && wasLoadedWithin(4);
    }

    public void showAdIfAvailable() {
        // If an ad is already showing or no fresh ad exists, control falls through to loadAd,
        // which returns at once while a fresh ad is still held.
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing the ad first makes isAdAvailable false, so the loadAd call below
                    // really requests a new one.
                    appOpenAd = null;
                    isShowingAd = false;
                    loadAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    isShowingAd = true;
                }
            };
            this.appOpenAd.show(this.currentActivity);
            this.appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            return;
        }
        Log.d("AppOpenManager", "Can not show ad.");
        loadAd();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The last started or resumed activity is the one the ad is shown over; destroying any
        // activity clears it.
        this.currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {this.currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.currentActivity = null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }
}
