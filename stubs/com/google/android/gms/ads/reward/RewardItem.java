// Stand-in for the Google Mobile Ads SDK's older reward item.
package com.google.android.gms.ads.reward;

public class RewardItem {
    private final String type;

    public RewardItem(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
