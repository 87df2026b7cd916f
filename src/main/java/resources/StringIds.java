package resources;

import com.lorsato.miraapp.R;

/**
 * Strings of the H5 game page: its URL, the ad app id and ad units, the start-up log line.
 */
public final class StringIds {
    public static final int h5Url = R.string.h5_url;
    public static final int appId = R.string.h5_app_id;
    public static final int interstitialAdUnitId = R.string.h5_interstitial_ad_unit_id;
    public static final int rewardedAdUnitId = R.string.h5_rewarded_ad_unit_id;
    public static final int startupMessage = R.string.h5_startup_message;
}
