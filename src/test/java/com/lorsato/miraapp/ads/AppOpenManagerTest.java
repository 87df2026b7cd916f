package com.lorsato.miraapp.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import app.ixralor.AppPreferences;

import com.lorsato.miraapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {
    private static long shown() {
        return ShadowLog.getLogsForTag("AppOpenManager").stream().filter(l -> l.msg.equals("Will show ad.")).count();
    }

    @Test
    public void comingBackToTheForegroundShowsTheCachedAd() {
        // The phone starts the app's process-lifecycle provider with the app.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        AppPreferences.setStageSite("http://127.0.0.1:9/", RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown());

        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        long first = shown();
        assertTrue(first > 0);

        // The shown ad was dismissed and the next one loaded: a second return shows it again. The
        // apps of earlier tests in this JVM observe the same process lifecycle, so counts are relative.
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() >= 2 * first);
    }
}
