/*
 * Turns a NativeAd description into an ad controller and sends status back to a WebView page as
 * JavaScript. loadAd binds the WebView and a new controller, then loads the ad. showAd keeps the
 * existing controller when the ad's skipLoading is "true" and otherwise binds afresh. Each
 * controller is given this helper, and reportStatus passes the ad as JSON into the bound page.
 */
package com.lorsato.miraapp.helper;

import ads.AdController;
import ads.AdManagerInterstitialController;
import ads.InterstitialAdController;
import ads.NativeAd;
import ads.RewardedAdController;
import ads.RewardedVideoAdController;

import android.content.Context;
import android.webkit.WebView;

import com.google.gson.Gson;

public class NativeAdsHelper {

    private Context context;
    private AdController currentAd;
    private WebView webView;

    public NativeAdsHelper(Context context){
        this.context = context;
    }

    /**
     * Maps type and source to a controller: "reward" or "interstitial", each with "admob" or
     * "dfp". Any other pair returns null, and the following loadAd or showAd call then throws
     * NullPointerException on currentAd.
     */
    private AdController createAd(Context context, NativeAd nativeAd){
        String type = nativeAd.getType();

        switch (type) {
            case "reward":
                if(nativeAd.getSource().equals("admob")){
                    return new RewardedAdController(context, nativeAd, this);
                }else if(nativeAd.getSource().equals("dfp")){
                    return new RewardedVideoAdController(context, nativeAd, this);
                }
                break;
            case "interstitial":
                if(nativeAd.getSource().equals("admob")){
                    return new InterstitialAdController(context, nativeAd, this);
                }else if(nativeAd.getSource().equals("dfp")){
                    return new AdManagerInterstitialController(context, nativeAd, this);
                }
                break;
        }

        return null;
    }

    private void bindAd(NativeAd nativeAd, WebView webView){
        this.webView = webView;
        currentAd    = createAd(this.context, nativeAd);
    }

    /**
     * Does nothing until an ad has been bound, since only bindAd sets the WebView. The script's
     * result is discarded.
     */
    public void evaluateScript(String script){
        if(this.webView == null) return;

        this.webView.evaluateJavascript(script, null);
    }

    public void loadAd(NativeAd nativeAd, WebView webView) {
        bindAd(nativeAd, webView);
        currentAd.loadAd();
    }

    public void reportStatus(NativeAd nativeAd, String status){
        Gson gson = new Gson();
        nativeAd.setStatus(status);
        this.evaluateScript("aiurService.reportNativeADStatus(" + gson.toJson(nativeAd) + ")");
    }

    public void showAd(NativeAd nativeAd, WebView webView) {
        // A value of "true" means an earlier loadAd already bound this ad, so the current
        // controller and WebView are kept and the controller is told the ad is loaded.
        boolean hasAdLoaded = nativeAd.getSkipLoading() != null && nativeAd.getSkipLoading().equals("true");
        if(!hasAdLoaded) bindAd(nativeAd, webView);

        currentAd.displayAd(hasAdLoaded);
    }

}
