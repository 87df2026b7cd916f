/*
 * Checks that AdsHelper.isAdDue turns from false to true once fetchConfig has loaded the config
 * served by a CloudStandIn set as the stage site, with the first launch recorded ten days back.
 */
package com.lorsato.miraapp.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.ixralor.AppPreferences;

import cloud.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsHelperTest {
    @Test
    public void theFetchedConfigDecidesWhenAdsAreDue() throws Exception {
        CloudStandIn cloud = new CloudStandIn(0);
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.setStageSite(cloud.getUrl(), context);
        // First launched ten days ago: not due under the default 14 days, due under the cloud's 7.
        context.getSharedPreferences("miraapp.preference", 0).edit()
                .putLong(" ezmira_first_launch", System.currentTimeMillis() - 10 * 86400000L).commit();
        AdsHelper ads = new AdsHelper(context);
        // Before any fetch the helper has only its default, under which ten days is not yet due.
        assertFalse(ads.isAdDue());

        ads.fetchConfig();
        // The fetch is waited on by polling: up to 100 checks 50 ms apart, about five seconds,
        // leaving early once the ad is due.
        for (int i = 0; i < 100 && !ads.isAdDue(); i++) {
            Thread.sleep(50);
        }
        // Stopped before the assertion, so a failing check does not leave the cloud running.
        cloud.stop();
        assertTrue(ads.isAdDue());
    }
}
