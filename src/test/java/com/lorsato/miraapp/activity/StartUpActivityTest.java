/*
 * Checks the consent dialog StartUpActivity shows on first launch. Agreeing must initialize the
 * SDK and continue to MainActivity; declining must finish with no next screen and show the dialog
 * again on the next launch; a launch after agreeing must skip it. waitForNextActivity steps the
 * main looper, grants a pending permission request and returns the first intent that names a
 * component.
 */
package com.lorsato.miraapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lorsato.miraapp.MainActivity;
import com.teltetix.androidkit.mitenor.MiteNorSdk;

import app.ixralor.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    /** Answers the notification permission request as the phone would, then waits for the next screen. */
    static Intent waitForNextActivity(StartUpActivity activity) throws InterruptedException {
        // Polls up to 200 times with 10 ms sleeps, about two seconds, and returns null if no next
        // screen appears.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // An intent with no component that comes with a pending permission request is taken as
            // the system prompt, not the next screen, so it is answered as granted and polling
            // continues.
            if (next != null && next.getComponent() == null && request != null) {
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            } else if (next != null) {
                // Any other started intent is taken as the next screen.
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void agreeInitialisesTheSdkAndOpensMainActivity() throws Exception {
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The positive button is the agree choice.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = waitForNextActivity(activity);

        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MiteNorSdk.getSharedSdk().isInitialized());
        // The web pages fetch their script from the cloud: a closed port of this machine.
        AppPreferences.setStageSite("http://127.0.0.1:9/", activity);
        // The intent returned is used to build MainActivity, showing that the screen it opens gets
        // an action bar.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getSupportActionBar());
    }

    @Test
    public void declineEndsTheAppAndAsksAgainNextLaunch() {
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the decline posted to the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Robolectric.buildActivity(StartUpActivity.class).setup();
        // A new launch after declining must show a new dialog, not the old one.
        assertTrue(ShadowAlertDialog.getLatestDialog() != dialog && ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void secondLaunchSkipsTheDialog() throws Exception {
        StartUpActivity first = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForNextActivity(first);

        StartUpActivity second = Robolectric.buildActivity(StartUpActivity.class).setup().get();

        // No dialog was created on the second launch: the latest one is still from the first.
        assertTrue(ShadowAlertDialog.getLatestDialog() == dialog);
        Intent next = waitForNextActivity(second);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
