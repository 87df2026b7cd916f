/*
 * Receives the result of the hotspot request sent by SaveClickListener. Success copies the SSID
 * and password to the phone's own access point below Android 8.0; from 8.0 on it reports that the
 * hotspot cannot be set. It then hides progress, closes the dialog and reconnects the stream
 * controller to the current device. Failure shows a toast, hides progress and closes the dialog.
 */
package app.hotspot;

import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.widget.Toast;

import com.lorsato.miraapp.R;

import app.controller.MiteNorManager;
import g2.WifiErrorHandler;
import app.util.SendRequestTask;

class SaveCallback implements SendRequestTask.SendRequestCallback {
    final WifiErrorHandler dialog;
    final SaveClickListener saveClickListener;
    SaveCallback(SaveClickListener saveClickListener) {
        this.saveClickListener = saveClickListener;
        dialog = new WifiErrorHandler(saveClickListener.fragment.getActivity());
    }

    /**
     * Below Android 8.0 the phone's access point gets the entered SSID, and an empty password
     * field leaves the existing key unchanged.
     */
    private void applyWifiConfig() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.handleError(WifiErrorHandler.ERROR_HOTSPOT_NOT_SETTABLE);
        } else {
            WifiConfiguration wifiConfig = saveClickListener.manager.getWifiApConfiguration();
            wifiConfig.SSID = saveClickListener.ssidEditText.getText().toString();
            if (!saveClickListener.passwordEditText.getText().toString().isEmpty()) {
                wifiConfig.preSharedKey = saveClickListener.passwordEditText.getText().toString();
            }
            saveClickListener.manager.setWifiApEnabled(wifiConfig, true);
            Toast.makeText(saveClickListener.fragment.getActivity(), R.string.applied_changes, Toast.LENGTH_LONG).show();
        }

    }
    @Override
    public void onFailure() {
        Toast.makeText(saveClickListener.fragment.getActivity(), R.string.connection_failed, Toast.LENGTH_LONG).show();
        saveClickListener.fragment.hideProgress();
        saveClickListener.fragment.dismiss();
    }

    @Override
    public void onSuccess(String content) {
        applyWifiConfig();
        saveClickListener.fragment.hideProgress();
        saveClickListener.fragment.dismiss();
        // Reconnection happens after the dialog is closed.
        MiteNorManager.getInstance().getStreamController().connectDevice(MiteNorManager.getInstance().getDeviceInfo());
    }
}
