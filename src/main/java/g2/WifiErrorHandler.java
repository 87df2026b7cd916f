package g2;

import android.app.Activity;
import android.app.AlertDialog;

import com.lorsato.miraapp.R;

/**
 * Tells the user, in a dialog, why a Wi-Fi change could not be made by the app.
 */
public class WifiErrorHandler {
    /** From Android 8 on the app can't change the phone's own hotspot. */
    public static final int ERROR_HOTSPOT_NOT_SETTABLE = 1002;

    private final Activity activity;

    public WifiErrorHandler(Activity activity) {
        this.activity = activity;
    }

    public void handleError(int code) {
        if (activity == null) {
            return;
        }
        String message = code == ERROR_HOTSPOT_NOT_SETTABLE
                ? activity.getString(R.string.hotspot_set_in_system_settings)
                : activity.getString(R.string.wifi_error, code);
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
