/*
 * The consent step reads the latest dialog, clicks one of its buttons, and stops early if the user
 * declined. It then loops up to 500 times, idling the main looper each round and checking what
 * StartUpActivity has started. A started intent with no component, while a permission request is
 * on record, is answered with PERMISSION_GRANTED. The first other started intent becomes the
 * intent for MainActivity, and a null result keeps the loop going. Screenshots render the view's
 * root into an ARGB bitmap and save it as PNG.
 */
package com.lorsato.miraapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.ixralor.AppPreferences;

import com.lorsato.miraapp.activity.StartUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric the way the phone does: launches StartUpActivity, answers the
 * consent dialog (agree unless -Dlaunch.agree=false) and the notification permission, opens the
 * screen that it starts, and writes a screenshot of each step to target/screenshots/.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // -Dlaunch.cloud=URL points the app's cloud at that address (the stand-in's), as the stage site;
        // without it, at a closed port of this machine.
        AppPreferences.setStageSite(System.getProperty("launch.cloud", "http://127.0.0.1:9/"), RuntimeEnvironment.getApplication());
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Lets the startup tasks run so that any consent dialog is created and shown before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent == null || !consent.isShowing()) {
            System.out.println("No consent dialog: consent was given before.");
        } else {
            screenshot(consent.getWindow().getDecorView(), "1-consent.png");
            boolean agree = Boolean.parseBoolean(System.getProperty("launch.agree", "true"));
            ((AlertDialog) consent).getButton(agree ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            if (!agree) {
                System.out.println("Declined: StartUpActivity finishing = " + startUp.isFinishing());
                return;
            }
        }
        Intent main = null;
        for (int i = 0; i < 500 && main == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(startUp).getNextStartedActivity();
            ShadowActivity.PermissionsRequest request = shadowOf(startUp).getLastRequestedPermission();
            // A component-less intent next to a pending permission request is handled as the
            // permission prompt and answered as granted rather than taken as the next screen.
            if (next != null && next.getComponent() == null && request != null) {
                startUp.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            } else {
                // Also keeps null, so rounds where nothing was started continue the loop.
                main = next;
            }
            Thread.sleep(10);
        }
        System.out.println("StartUpActivity opened " + main);
        // Built from the intent StartUpActivity started, so MainActivity gets the same extras it
        // would on a phone.
        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().visible().get();
        // Reports window focus to the activity by hand before the final idle and screenshot.
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity.getWindow().getDecorView(), "2-main.png");
    }

    private static void screenshot(View view, String name) throws Exception {
        View root = view.getRootView();
        // createBitmap rejects a zero width or height, so an unmeasured root still yields a 1×1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // The return value is ignored, so an existing directory is fine.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
