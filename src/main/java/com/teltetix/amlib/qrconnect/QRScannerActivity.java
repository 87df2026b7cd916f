/*
 * Scans a code with the camera, parses it into a key/value map, optionally fetches device data
 * over HTTP, then joins the Wi-Fi network the code names and hands the result back to the caller.
 * onCreate reads the launch options, registers a network receiver and walks the permission chain
 * until startScanning runs. The barcode callback stores the map in deviceInfoMap, which the state
 * views and receiver callbacks then read. The show*State methods swap three layouts: scanner,
 * connecting and retry.
 */
package com.teltetix.amlib.qrconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import model.DeviceConfig;
import support.LayoutIds;
import support.QrParser;
import support.QrResultUtils;
import support.ScanStates;
import support.SuggestionBuilderFactory;
import support.ViewIds;

public class QRScannerActivity extends AppCompatActivity {
    /**
     * Request code for the camera permission; onRequestPermissionsResult matches the literal 1001,
     * so the two values must stay equal.
     */
    private final int cameraRequestCode;
    /**
     * Request code shared by the fine and coarse location requests; it is matched as the literal
     * 2008 in onRequestPermissionsResult.
     */
    private final int locationRequestCode;

    /**
     * Drives the animated status image; it is created in onCreate, so the state methods must not
     * run before that.
     */
    private gif.GifPresenter gifPresenter;
    private DecoratedBarcodeView barcodeView;
    /**
     * Parsed content of the last valid scan; null until then, which the receiver callbacks and
     * onActivityResult check for.
     */
    private Map<String, String> deviceInfoMap;
    private QrCustomObject customObject;
    /**
     * Raw body of the vendor HTTP response with a newline after each line read; it stays empty
     * when no URL is set or the response is not 200, and it is returned in the result extra.
     */
    private String deviceInfo = "";

    /**
     * Called at the start of each vendor fetch, so a new fetch does not begin with a file from an
     * earlier run in place.
     */
    private void deleteTempFile() {
        File f = QrResultUtils.getTempFile(this);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Joins the network named in the map. If the device is already on that SSID it goes straight
     * to the connected state. On Android 10 (Q) and later it posts a network suggestion and shows
     * the retry view with the Wi-Fi picker button, since the system decides when to use a
     * suggestion; success then arrives through the receiver. On older releases it adds the
     * network, falls back to a saved network id when addNetwork returns -1, arms the receiver
     * timeout, then disconnects and enables that id.
     */
    private void connectWifi(Map<String, String> qrContentMap) {
        String ssid = QrResultUtils.getCurrentSsid(this);
        // getCurrentSsid may return null, so it is tested before equals.
        if (ssid != null && ssid.equals(QrResultUtils.getSsid(qrContentMap))) {
            showConnectedState();
            return;
        }
        showConnectingState();
        final WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = QrResultUtils.getSsid(qrContentMap);
        wifiConfig.preSharedKey = QrResultUtils.getPassword(qrContentMap);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSuggestion suggestion = SuggestionBuilderFactory.create()
                    .setSsid(QrResultUtils.getSsidForSuggestion(qrContentMap))
                    .setWpa2Passphrase(QrResultUtils.getPassphrase(qrContentMap))
                    .setIsAppInteractionRequired(true)
                    .build();
            final List<WifiNetworkSuggestion> list = new ArrayList<WifiNetworkSuggestion>() {{
                add(suggestion);
            }};

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int status = wifiManager.addNetworkSuggestions(list);
            // Only the duplicate-add error is handled: the earlier suggestion is removed and the
            // list added again, so the new entry takes its place. Other statuses go straight to
            // the retry view.
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS &&
                    WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE == status
            ) {
                wifiManager.removeNetworkSuggestions(list);
                wifiManager.addNetworkSuggestions(list);
            }
            showRetryState(true);
        } else {
            int netId;
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            netId = wifiManager.addNetwork(wifiConfig);
            // -1 signals that addNetwork failed; the id of a saved network with this SSID is
            // looked up instead.
            if (netId == -1) {
                netId = QrResultUtils.findNetworkId(getApplicationContext(), wifiConfig.SSID);
            }
            // The receiver's timeout is armed with the configured limit (15000 ms by default)
            // before the connection attempt begins.
            networkReceiver.startTimeout(customObject.getTimeoutMillis());
            // Dropping the current network first lets enableNetwork with attemptConnect true
            // switch to the chosen id.
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
        }
    }

    /**
     * Opens the system Wi-Fi picker with a button bar whose next button reads OK and whose back
     * button has empty text. The result comes back to onActivityResult under request code 4077.
     */
    private void openWifiPicker() {
        Intent intent = new Intent();
        intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("extra_prefs_set_next_text", getString(android.R.string.ok));
        intent.putExtra("extra_prefs_set_back_text", "");
        QRScannerActivity.this.startActivityForResult(intent, 4077);
    }

    /**
     * Ends with result code 3; used when a permission is denied or the retry image is tapped.
     */
    private void finishWithCancel() {
        setResult(3);
        QRScannerActivity.this.finish();
    }

    /**
     * Returns RESULT_OK with the device name from the scanned map under qrcode.result.key and the
     * vendor response text under qrcode.result.deviceinfo, which is empty if no fetch filled it.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("qrcode.result.key", QrResultUtils.getDeviceName(deviceInfoMap));
        intent.putExtra("qrcode.result.deviceinfo", deviceInfo);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Used when the device already sits on the target SSID, either before connecting or after the
     * picker returns. It hides the scanner and retry layouts, shows the connecting layout with
     * success text, and lets the action button return the result. Wrapped in runOnUiThread so any
     * thread can call it.
     */
    private void showConnectedState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(ViewIds.scannerLayout).setVisibility(View.GONE);
                findViewById(ViewIds.connectingLayout).setVisibility(View.VISIBLE);
                findViewById(ViewIds.retryLayout).setVisibility(View.GONE);

                gifPresenter.setProgress(ScanStates.STATE_SUCCESS, ScanStates.STATE_SUCCESS);

                String message = getString(customObject.getSuccessMessageRes(), QrResultUtils.getSsid(deviceInfoMap));
                TextView statusText = findViewById(ViewIds.statusText);
                statusText.setText(message);

                TextView deviceNameText = findViewById(ViewIds.deviceNameText);
                deviceNameText.setText(QrResultUtils.getDeviceName(deviceInfoMap));

                Button actionButton = findViewById(ViewIds.actionButton);
                actionButton.setText(customObject.getButtonTextRes());
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        returnResult();
                    }
                });
            }
        });
    }

    /**
     * Gson yields null for an empty body, which requireNonNull turns into a NullPointerException;
     * that and malformed JSON are caught in doInBackground and reported as false.
     */
    private boolean parseConfig(String json) {
        Gson gson = new Gson();
        DeviceConfig deviceConfig = gson.fromJson(json, DeviceConfig.class);

        Objects.requireNonNull(deviceConfig);
        return false;
    }

    /**
     * Skipped once the activity is finishing, because a dialog cannot be shown on a closing
     * window. Confirming the dialog moves to the retry view without the picker button.
     */
    private void showErrorDialog(String message) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(android.R.string.dialog_alert_title);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showRetryState(false);
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * Hides the scanner and connecting layouts and shows the retry layout with the configured
     * image; tapping that image cancels with result 3. allowWifiPicker can only make the option
     * button visible, never hide it, so once shown it stays.
     */
    private void showRetryState(boolean allowWifiPicker) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(ViewIds.scannerLayout).setVisibility(View.GONE);
                findViewById(ViewIds.retryLayout).setVisibility(View.VISIBLE);
                findViewById(ViewIds.connectingLayout).setVisibility(View.GONE);

                if (allowWifiPicker) {
                    findViewById(ViewIds.optionButton).setVisibility(View.VISIBLE);
                }

                ImageView iconView = findViewById(ViewIds.statusIcon);
                iconView.setImageResource(customObject.getImageRes());
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishWithCancel();
                    }
                });
            }
        });
    }

    /**
     * Starts one decode pass: decodeSingle fires the callback for the first barcode only, so an
     * invalid code leaves the retry view up and no new scan starts here. A non-empty custom URL
     * adds the vendor fetch before connecting; otherwise it connects directly.
     */
    private void startScanning() {
        // Applies any scanner settings carried in the launch intent to the barcode view.
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                Map<String, String> qrContentMap = QrParser.parseQrContent(result.getText());
                if (!QrParser.isValid(qrContentMap)) {
                    showRetryState(false);
                    return;
                }

                // Stored before branching, since the state views and receiver callbacks read it.
                deviceInfoMap = qrContentMap;

                if (!customObject.getUrl().isEmpty()) {
                    fetchVendorInfo(qrContentMap);
                } else {
                    // add to wifi network
                    connectWifi(qrContentMap);
                }
            }

            @Override
            public void possibleResultPoints(List list) {

            }

            // Fetches vendor data on the thread pool, then connects on the UI thread in
            // onPostExecute, so a failed fetch still proceeds to joining the network.
            private void fetchVendorInfo(final Map<String, String> qrContentMap) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        HttpURLConnection conn = null;
                        try {
                            deleteTempFile();

                            String vendorQuery = QrResultUtils.buildVendorQuery(qrContentMap);
                            // The encoded query is appended directly to the configured URL, so
                            // that URL must already end in ? or &; a base ending in ? becomes
                            // base?ota_vendor=<encoded query>.
                            String uriString = customObject.getUrl() + "ota_vendor=" + URLEncoder.encode(vendorQuery, "utf-8");
                            URL url = new URL(uriString);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("GET");
                            // Gives up connecting after 3 seconds; the exception lands in the
                            // catch below and the method returns false.
                            conn.setConnectTimeout(3000);

                            // Any status other than 200 skips the body and falls through to return
                            // false.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream inputStream = conn.getInputStream();
                                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                                StringBuilder response = new StringBuilder();
                                String currentLine;
                                // Each line gets a newline back, so a body with lines a and b is
                                // stored as a, newline, b, newline.
                                while ((currentLine = in.readLine()) != null)
                                    response.append(currentLine + "\n");
                                in.close();
                                QRScannerActivity.this.deviceInfo = response.toString();
                                // The body is saved before parsing, so it reaches the caller even
                                // when parseConfig throws.
                                return parseConfig(QRScannerActivity.this.deviceInfo);
                            }
                        } catch (Exception e) {
                            // Network, encoding and parse errors are only logged; the result
                            // becomes false.
                            e.printStackTrace();
                        } finally {
                            // Also closes the body's stream on every path.
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean isSuccess) {
                        // Runs on the UI thread and ignores isSuccess, so the Wi-Fi step happens
                        // whatever the fetch returned.
                        connectWifi(qrContentMap);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Used when the receiver reports the target network joined: the connecting layout stays up
     * with success text, the retry layout is hidden, and the action button returns the result.
     * Unlike showConnectedState it leaves the scanner layout as showConnectingState set it and
     * ends the animation at idle.
     */
    private void showSuccessState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gifPresenter.setProgress(ScanStates.STATE_SUCCESS, ScanStates.STATE_IDLE);

                String message = getString(customObject.getSuccessMessageRes(), QrResultUtils.getSsid(deviceInfoMap));
                TextView statusText = findViewById(ViewIds.statusText);
                statusText.setText(message);

                TextView deviceNameText = findViewById(ViewIds.deviceNameText);
                deviceNameText.setText(QrResultUtils.getDeviceName(deviceInfoMap));

                findViewById(ViewIds.retryLayout).setVisibility(View.GONE);
                findViewById(ViewIds.connectingLayout).setVisibility(View.VISIBLE);

                Button actionButton = findViewById(ViewIds.actionButton);
                actionButton.setText(customObject.getButtonTextRes());
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        returnResult();
                    }
                });
            }
        });
    }

    /**
     * Switches from the scanner to the connecting layout, formats the connecting message with the
     * target SSID and starts the connecting animation.
     */
    private void showConnectingState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(ViewIds.scannerLayout).setVisibility(View.GONE);
                findViewById(ViewIds.connectingLayout).setVisibility(View.VISIBLE);

                String message = getString(customObject.getConnectingMessageRes(), QrResultUtils.getSsid(deviceInfoMap));
                TextView statusText = findViewById(ViewIds.statusText);
                statusText.setText(message);

                TextView deviceNameText = findViewById(ViewIds.deviceNameText);
                deviceNameText.setText(QrResultUtils.getDeviceName(deviceInfoMap));

                gifPresenter.setProgress(ScanStates.STATE_CONNECTING, ScanStates.STATE_IDLE);
            }
        });
    }

    /**
     * networkReceiver is a field initializer, which runs before this body, so it exists by the
     * time onCreate uses it.
     */
    public QRScannerActivity() {
        cameraRequestCode = 1001;
        locationRequestCode = 2008;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4077) {
            String ssid = QrResultUtils.getCurrentSsid(QRScannerActivity.this);
            if (ssid != null && deviceInfoMap != null && ssid.equals(QrResultUtils.getSsid(deviceInfoMap))) {
                showConnectedState();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.main);
        QrCustomObject.CustomObjectParcelable extra = getIntent().getParcelableExtra("qr.custom.object.bundle.key");
        customObject = new QrCustomObject(extra);

        barcodeView = findViewById(ViewIds.barcodeViewId);

        if (customObject.isShowTopView()) {
            findViewById(ViewIds.topViewId).setVisibility(View.VISIBLE);
        }

        if (customObject.isShowBottomView()) {
            findViewById(ViewIds.bottomViewId).setVisibility(View.VISIBLE);
        }

        gifPresenter = new gif.GifPresenter(findViewById(ViewIds.gifViewId), findViewById(ViewIds.imageViewId));
        // Only QR and Code 39 symbols are decoded.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);

        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));

        // register wifi connected receiver
        networkReceiver.setListener(new NetworkChangeReceiver.Listener() {
            // The success and timeout callbacks clear the listener once they act, so only the
            // first of them changes the screen.
            @Override
            public void onSuggestionConnected(WifiNetworkSuggestion suggestion) {
                // Broadcasts can arrive before any valid scan, when there is no target SSID to
                // compare against.
                if (deviceInfoMap == null) {
                    return;
                }

                // Matches when the suggestion's text form contains the target SSID anywhere.
                if (suggestion.toString().contains(QrResultUtils.getSsid(deviceInfoMap))) {
                    networkReceiver.setListener(null);
                    showSuccessState();
                }
            }

            @Override
            public void onTimeout() {
                networkReceiver.setListener(null);
                // The error text is formatted with the device name from the scan.
                String message = getString(customObject.getErrorMessageRes(), QrResultUtils.getDeviceName(deviceInfoMap));
                showErrorDialog(message);
            }

            @Override
            public void onSuccess(String ssid) {
                if (deviceInfoMap == null) {
                    return;
                }

                // Exact comparison of the reported SSID with the scanned one.
                if (QrResultUtils.getSsid(deviceInfoMap).equals(ssid)) {
                    networkReceiver.setListener(null);
                    showSuccessState();
                }
            }
        });
        // Listens for network state changes and for post-connection broadcasts of app suggestions;
        // the receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        registerReceiver(networkReceiver, intentFilter);
        findViewById(ViewIds.optionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWifiPicker();
            }
        });

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    locationRequestCode);
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        cameraRequestCode);
            } else {
                // Coarse location is asked last; its grant returns under 2008 and, with the camera
                // already held, starts scanning.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            locationRequestCode);
                    return;
                }

                startScanning();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Switches on the literal codes, which must match cameraRequestCode and
        // locationRequestCode. A granted camera request scans at once; a granted location request
        // moves on to the camera check. A denial of either cancels with result 3.
        switch (requestCode) {
            case 1001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanning();

                } else {
                    finishWithCancel();
                }
                return;
            }
            case 2008: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA},
                                cameraRequestCode);
                    } else {
                        startScanning();
                    }
                } else {
                    finishWithCancel();
                }
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerReceiver call made in onCreate.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera preview while the activity is hidden; onResume restarts it.
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance at a key press; only keys it does not handle
        // reach the default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Public with a View parameter, the form a layout onClick attribute needs; ends with result
     * code 2.
     */
    public void onOptionClick(View view) {
        setResult(2);
        finish();
    }

    /**
     * Same form as onOptionClick, ending with result code 4.
     */
    public void onWireOptionClick(View view) {
        setResult(4);
        finish();
    }

    // To lock orientation
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        // Sensor portrait allows both upright and upside-down portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * One receiver serves both the pre-Q timeout path and the suggestion path.
     */
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
}
