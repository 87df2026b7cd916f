/*
 * Handles the save button of HotspotSettingsFragment. Both fields must be non-empty before
 * anything is sent. It asks the fragment for a device URL built from MiteNorManager's current
 * DeviceInfo. If it gets one, it sends the request on the thread pool, with a SaveCallback for the
 * result, and shows progress. Otherwise it applies the values to the phone's own access point
 * directly, which works only below Android 8.0.
 */
package app.hotspot;

import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.whitebyte.wifihotspotutils.WifiApManager;
import com.lorsato.miraapp.R;

import app.controller.MiteNorManager;
import g2.WifiErrorHandler;
import app.util.SendRequestTask;

class SaveClickListener implements View.OnClickListener {
    final HotspotSettingsFragment fragment;
    final EditText ssidEditText;
    final EditText passwordEditText;
    final WifiApManager manager;
    SaveClickListener(HotspotSettingsFragment fragment,
                      EditText ssidEditText,
                      EditText passwordEditText,
                      WifiApManager manager){
        this.fragment = fragment;
        this.ssidEditText = ssidEditText;
        this.passwordEditText = passwordEditText;
        this.manager = manager;
    }

    @Override
    public void onClick(View view) {
        // Both values are required, so the empty-password check in the fallback below never skips
        // the key when called from here.
        if (ssidEditText.getText().toString().isEmpty() ||
                passwordEditText.getText().toString().isEmpty()) {
            Toast.makeText(fragment.getActivity(), "SSID/Password can't be empty", Toast.LENGTH_SHORT).show();
            return;
        }
        DeviceInfo deviceInfo = MiteNorManager.getInstance().getDeviceInfo();
        String url = fragment.buildApConfigUrl(deviceInfo,
                ssidEditText.getText().toString(),
                passwordEditText.getText().toString());
        // Null means no device address or an encoding failure; the empty string would come only
        // from an empty SSID, which the check above already rejects.
        if(url != null && !url.equals("")) {
            SendRequestTask saveTask = new SendRequestTask();
            saveTask.setCallback(new SaveCallback(this));
            // The thread pool executor runs this request alongside other AsyncTasks instead of
            // queuing it behind them.
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            Toast.makeText(fragment.getActivity(), R.string.apply_after_reboot, Toast.LENGTH_LONG).show();
            // Progress stays visible until SaveCallback calls hideProgress on success or failure.
            fragment.showProgress();
        } else {
            // Without a device URL the settings go only to the phone's own access point, as in
            // SaveCallback.applyWifiConfig.
            WifiErrorHandler dialog = new WifiErrorHandler(fragment.getActivity());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.handleError(WifiErrorHandler.ERROR_HOTSPOT_NOT_SETTABLE);
            } else {
                WifiConfiguration wifiConfig = manager.getWifiApConfiguration();
                wifiConfig.SSID = ssidEditText.getText().toString();
                if (!passwordEditText.getText().toString().isEmpty()) {
                    wifiConfig.preSharedKey = passwordEditText.getText().toString();
                }
                manager.setWifiApEnabled(wifiConfig, true);
                Toast.makeText(fragment.getActivity(),
                        R.string.applied_changes, Toast.LENGTH_LONG).show();
            }
        }

    }
}
