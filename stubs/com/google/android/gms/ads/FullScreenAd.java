// Stand-in for the Google Mobile Ads SDK: what the stand-in full-screen ads share. An ad loads
// empty (its load callback is posted to the main thread) and showing it shows nothing: after show()
// returns it reports shown, impression and dismissed on the main thread, to the callback set by then.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private FullScreenContentCallback callback;

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void showEmpty() {
        post(() -> {
            FullScreenContentCallback c = callback;
            if (c != null) {
                c.onAdShowedFullScreenContent();
                c.onAdImpression();
                c.onAdDismissedFullScreenContent();
            }
        });
    }
}
