/*
 * Decides whether ads are due and whether they are suppressed, using a remote config loaded by
 * fetchConfig together with the launch and firmware-check times kept in AppPreferences. Until a
 * fetch succeeds the defaults apply: ads disabled and a 14-day grace period. Test mode makes both
 * isAdDue and shouldSuppressAds return true.
 */
package com.lorsato.miraapp.helper;

import app.ixralor.AppPreferences;
import app.ixralor.HostUrls;

import android.content.Context;

import com.google.gson.Gson;

import net.jalvovia.HttpClient;
import net.jalvovia.HttpGetRequest;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpResponse;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AdsHelper {

    private final Context context;
    private AdsConfig config = new AdsConfig();

    private String token;

    private class AdsConfig {
        private boolean enabled = false;
        private int days = 14;

        public boolean isEnabled() {
            return enabled;
        }

        public int getDays() {
            return days;
        }
    };

    public AdsHelper(Context context) {
        this.context = context;
    }

    /**
     * The enabled flag only matters when the default locale's country is CN. For every other
     * country this returns true.
     */
    private boolean isAdAllowed() {
        return !Locale.getDefault().getCountry().equalsIgnoreCase("CN") || config.isEnabled();
    }

    /**
     * The URL appends the token, first launch time and country code to the base URL. The GET runs
     * through a callback with a 3000 ms timeout, and on an error or a null JSON body the current
     * config is kept.
     */
    public void fetchConfig() {
        this.token = AppPreferences.getToken(context);
        String url = HostUrls.getBaseUrl(context) + this.token + "&app_first_launch_time=" + AppPreferences.getFirstLaunchTime(context) + "&country_code=" + Locale.getDefault().getCountry();
        HttpRequest request = new HttpGetRequest(url);
        request.setTimeout(3000);

        HttpClient.getInstance().execute(request, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception ex, HttpResponse response, JSONObject object) {
                if (ex != null) {
                    ex.printStackTrace();
                    return;
                } else if (object == null) {
                    return;
                }

                Gson gson = new Gson();
                // Swaps in a config parsed from the JSON body, and later isAdDue calls read the
                // new values.
                config = gson.fromJson(object.toString(), AdsConfig.class);
            }
        });
    }

    /**
     * Outside test mode, suppression needs both a due ad and a firmware check older than 86400000
     * ms, which is one day. A check made 23 hours ago therefore yields false.
     */
    public boolean shouldSuppressAds() {
        boolean suppressAds;
        Date now = new Date();

        long lastFirmwareCheckTime = AppPreferences.getFirmwareCheckTime(context);
        boolean lastCheckOverADayAgo = now.getTime() - lastFirmwareCheckTime > 86400000L;
        if(AppPreferences.isTestMode(context)) {
            suppressAds = true;
        } else {
            suppressAds = isAdDue() && lastCheckOverADayAgo;
        }

        return suppressAds;
    }

    public boolean isAdDue() {
        Date dateNow = new Date();
        long firstLaunchTime = AppPreferences.getFirstLaunchTime(context);

        // Whole days since first launch are truncated by integer division and must exceed days.
        // With days 14, day 15 qualifies, but 14.9 days counts as 14 and does not.
        return AppPreferences.isTestMode(context) || isAdAllowed() && (((int) ((dateNow.getTime() - firstLaunchTime) / 86400000L)) > this.config.getDays());
    }
}
