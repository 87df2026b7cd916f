/*
 * Lets the user pick a Bluetooth device and then hands an open RpcClient connection to the Wi-Fi
 * password screen. The activity holds at most one RpcClient, because createConnection always stops
 * the previous one first. The Handler given to each client turns its messages into progress-dialog
 * changes, the next fragment, and toasts. Fragments stack in main_fragment_place. A back-stack
 * listener refreshes the title of the top fragment and builds a fresh connection whenever the scan
 * list is on top again.
 */
package com.lorsato.miraapp.bluetooth;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.host.HostActivity;
import app.host.TitleProvider;
import app.util.Logger;
import app.wifisetup.DeviceScanFragment;
import app.wifisetup.InfoFragment;
import app.wifisetup.WifiPasswordFragment;

import bluetooth.RpcClient;

import com.lorsato.miraapp.R;
import com.lorsato.miraapp.helper.CustomProgressDialog;

/**
 * Flow: onStart requests BLUETOOTH_CONNECT on API 31+ if it is missing, and asks to enable
 * Bluetooth if it is off. onActivityResult then creates the connection and starts the scan.
 * Picking a device connects to it, and the connected state shows WifiPasswordFragment.
 */
public class BluetoothSearchActivity extends AppCompatActivity implements DeviceScanFragment.DeviceListener,
        HostActivity {
    private final static String TAG = BluetoothSearchActivity.class.getSimpleName();

    /**
     * Both launchers are registered during construction, before the activity starts, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> connectPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    this::onEnablePermissionResult);
    /**
     * The result of the BLUETOOTH_SCAN request made by startScan.
     */
    private final ActivityResultLauncher<String> scanPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    this::onScanPermissionResult);


    /**
     * Null until createConnection runs and again after releaseConnection. onDeviceSelected calls
     * connect on it without a null check.
     */
    private RpcClient connection;
    private BluetoothAdapter bluetoothAdapter;
    private CustomProgressDialog progressDialog;
    /**
     * Set when a device is picked, so the handler can pass it to WifiPasswordFragment once
     * connected. While it is non-null, onStart skips setting up a new scan.
     */
    private BluetoothDevice device;
    /**
     * Guards against stacking several back-stack listeners when showDeviceListFragment runs more
     * than once.
     */
    private boolean backStackListenerAdded;

    /**
     * If permission is denied the activity finishes. If granted, it sends the same enable request
     * as onStart, using request code 1; with Bluetooth already on, the system answers it at once
     * with RESULT_OK.
     */
    private void onEnablePermissionResult(Boolean granted) {
        if (granted) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);
        } else {
            finish();
        }
    }

    /**
     * Without BLUETOOTH_SCAN the list cannot be shown, so the activity closes.
     */
    private void onScanPermissionResult(Boolean granted) {
        if (granted) {
            showDeviceListFragment();
        } else {
            finish();
        }
    }

    private void showDeviceListFragment() {
        // The tag lookup keeps a second scan fragment from being added when startScan runs again,
        // for example on a later onStart. The scan fragment is not put on the back stack, so it
        // stays at the bottom.
        if (getSupportFragmentManager().findFragmentByTag(DeviceScanFragment.class.getSimpleName()) == null) {
            DeviceScanFragment deviceScanFragment = DeviceScanFragment.newInstance(1);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.main_fragment_place, deviceScanFragment, DeviceScanFragment.class.getSimpleName());
            fragmentTransaction.commitAllowingStateLoss();
        }
        // One listener is enough, however often the scan starts.
        if (backStackListenerAdded) {
            return;
        }
        backStackListenerAdded = true;
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment;
                if (fm != null) {
                    // After any back-stack change this is the fragment now visible in the
                    // container.
                    if ((fragment = fm.findFragmentById(R.id.main_fragment_place)) != null) {
                        if (fragment instanceof TitleProvider) {
                            TitleProvider titleProvider = (TitleProvider) fragment;
                            titleProvider.updateTitle();
                        }

                        // Returning to the scan list drops the connection used for the previous
                        // device and creates a new client, so the next pick starts from a fresh
                        // connection.
                        if (fragment instanceof DeviceScanFragment) {
                            createConnection();
                        }
                    }
                }
            }
        });
    }

    private void showDeviceFragment(final BluetoothDevice bt) {
        // The password fragment gets the live connection. It goes on the back stack, so back
        // returns to the scan list, where the listener replaces the connection.
        WifiPasswordFragment wifiPasswordFragment = new WifiPasswordFragment(bt, connection);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.main_fragment_place, wifiPasswordFragment, WifiPasswordFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(null);
        // The connection may complete after the user has left the app and the state was saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Stopping and then clearing the field makes repeat calls harmless. It runs before each new
     * client and in onDestroy.
     */
    private void releaseConnection() {
        if (connection != null) {
            connection.stop();
            connection = null;
        }
    }

    private void createConnection() {
        releaseConnection();
        connection = new RpcClient(this, handler);
    }

    /**
     * On API 31 and above, scanning needs BLUETOOTH_SCAN. If it is missing, the list is shown
     * later from onScanPermissionResult, or the activity finishes.
     */
    public void startScan() {
        int sdk_int = Build.VERSION.SDK_INT;
        if (sdk_int >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(BluetoothSearchActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PERMISSION_GRANTED) {
                scanPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
                return;
            }
        }
        showDeviceListFragment();
    }

    protected void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(@NonNull MenuItem item) {
                // The info screen goes on the back stack so back closes it. It uses a plain commit
                // because it only runs from a menu tap while the activity is in the foreground.
                if (item.getItemId() == R.id.action_bluetooth_info) {
                    InfoFragment infoFragment = new InfoFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.main_fragment_place, infoFragment, InfoFragment.class.getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    return true;
                }
                return false;
            }
        });
    }

    /*
     * Receives connection state, device name and toast messages from the Bluetooth connection.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.logVerbose(TAG, " msg what " + msg.what);
            // what 1 is a state change, 2 carries the device name under "device_name", and 3
            // carries toast text under "toast". Other codes are only logged.
            switch (msg.what) {
                case 1: // connection state changed
                    switch (msg.arg1) {
                        case 3: // connected
                            hideProgress();
                            showDeviceFragment(device);
                            break;

                        // arg1 values 0 and 1 only close the progress dialog, and any other state
                        // value besides 3 is ignored.
                        case 0:
                        case 1:
                            hideProgress();
                            break;
                    }
                    break;
                case 2: // connected device name
                    String connectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(BluetoothSearchActivity.this, "Connected to "
                            + connectedDeviceName, Toast.LENGTH_SHORT).show();

                    break;
                case 3: // toast text
                    Toast.makeText(BluetoothSearchActivity.this, msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onDeviceSelected(BluetoothDevice bt) {
        showProgress();
        device = bt;
        connection.connect(bt, false);
    }

    @Override
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createSimple(BluetoothSearchActivity.this);
        } else {
            progressDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the enable-Bluetooth request sent from onStart and from
        // onEnablePermissionResult. Only RESULT_OK leads to a connection and a scan.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                createConnection();
                startScan();
            } else {
                Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the progress dialog is up, back only dismisses it and stays on the current screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            hideProgress();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth_search);
        setupToolbar();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth. Calling finish inside onCreate
        // means onStart, which uses the adapter, is not reached.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the connection so the client does not keep using this activity after it is
        // destroyed.
        releaseConnection();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If Bluetooth is off, request that it be enabled;
        // the connection is then set up in onActivityResult
        if (!bluetoothAdapter.isEnabled()) {
            int sdk_int = Build.VERSION.SDK_INT;
            if (sdk_int >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(BluetoothSearchActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PERMISSION_GRANTED) {
                    connectPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                    return;
                }
            }
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1);
        } else {
            // Once a device has been picked, coming back to the activity leaves the existing
            // connection and fragments alone and does not scan again.
            if (device == null) {
                // Connecting to the picked device needs BLUETOOTH_CONNECT on API 31+ as well.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(BluetoothSearchActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PERMISSION_GRANTED) {
                    connectPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                    return;
                }
                createConnection();
                startScan();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
