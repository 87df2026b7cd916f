/*
 * Robolectric tests of the QR pairing flow. A caller activity starts the scanner through
 * QrScannerLauncher, the scanner is built from the intent that was started, and a frame carrying a
 * Wi-Fi QR code is pushed into its barcode view. With a matching code, the scanner suggests the
 * network to WifiManager, shows its connecting view once the post-connection broadcast arrives,
 * and returns the name from the code's N field as its result. With another code it shows its retry
 * view. Permissions are granted on the application before the scanner starts, or later through
 * onRequestPermissionsResult.
 */
package com.teltetix.amlib.qrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lorsato.miraapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.CameraFrame;

@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {
    /**
     * Set by start(), so every test must call start() before using either field.
     */
    private Activity caller;
    private QRScannerActivity scanner;

    /**
     * Grants the permissions before any activity exists, captures the intent the launcher started
     * for a result, and builds the scanner from that intent, so the scanner receives exactly what
     * the launcher put in it.
     */
    private void start(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The search page's options: the default timeout of 15 s.
        new QrScannerLauncher().startScannerWithDefaultRequest(caller, new QrCustomObject() {
            @Override
            public int getTimeoutMillis() {
                return 15000;
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Pins the request code the launcher uses, so a caller that matches results on it stays in
        // step.
        assertEquals(4076, started.requestCode);
        scanner = Robolectric.buildActivity(QRScannerActivity.class, started.intent).setup().get();
    }

    private void scan(String text) throws Exception {
        // The assertion fails the test if CameraFrame.show reports false; idling then runs
        // whatever the scan posted to the main looper.
        DecoratedBarcodeView view = scanner.findViewById(R.id.qr_barcode_view);
        assertTrue(CameraFrame.show(view.getBarcodeView(), text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joinsTheReceiversWifiAndReturnsItsName() throws Exception {
        start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The code names the network Receiver-1A2B3C4D with the passphrase secret123, and its N
        // field carries Living room, which later appears on screen and in the result.
        scan("WIFI:T:WPA;S:Receiver-1A2B3C4D;P:secret123;N:Living room;;");

        WifiManager wifi = (WifiManager) scanner.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The scan must have added a network suggestion whose SSID and passphrase come from the
        // code.
        WifiNetworkSuggestion suggestion = wifi.getNetworkSuggestions().get(0);
        assertEquals("Receiver-1A2B3C4D", suggestion.getSsid());
        assertEquals("secret123", suggestion.getPassphrase());

        // The phone joins the suggested network and says so.
        scanner.sendBroadcast(new Intent(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)
                .putExtra(WifiManager.EXTRA_NETWORK_SUGGESTION, suggestion));
        // Idling delivers the broadcast, which is built around the same suggestion object, and the
        // scanner then switches to its connecting view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.qr_connecting_layout).getVisibility());
        assertEquals("Living room", ((TextView) scanner.findViewById(R.id.qr_device_name_text)).getText().toString());

        // The action button ends the scanner with RESULT_OK and puts the device name under the
        // extra key qrcode.result.key.
        scanner.findViewById(R.id.qr_action_button).performClick();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("Living room", shadowOf(scanner).getResultIntent().getStringExtra("qrcode.result.key"));
    }

    @Test
    public void scansOnceLocationIsGrantedAfterCameraAndRetriesOnACodeThatIsNotAReceivers() throws Exception {
        // Only the camera is granted at launch; location is granted afterwards and reported under
        // the scanner's permission request code, as the system callback would report it.
        start(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        scanner.onRequestPermissionsResult(2008, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The test name treats this code as not a receiver's, so the scanner view must be hidden
        // and the retry view shown.
        scan("WIFI:T:WPA;S:HomeRouter;P:secret123;;");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.qr_retry_layout).getVisibility());
        assertEquals(View.GONE, scanner.findViewById(R.id.qr_scanner_layout).getVisibility());

        // After the late grants, Choose Wi-Fi opens the phone's Wi-Fi picker.
        scanner.findViewById(R.id.qr_option_button).performClick();
        // The option button must start an activity for a result under a second request code.
        assertEquals(4077, shadowOf(scanner).getNextStartedActivityForResult().requestCode);
    }
}
