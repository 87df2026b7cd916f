// Stand-in for the Google Mobile Ads SDK (an ad service these machines can't reach): an ad request.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
