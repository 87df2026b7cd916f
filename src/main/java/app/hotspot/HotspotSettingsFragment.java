/*
 * Shows a dialog for editing a hotspot SSID and password and builds the request that sends them to
 * the connected device. The fields are filled from the phone's own access point below Android 8.0;
 * from 8.0 on, a hint is shown instead. Saving is handled by SaveClickListener, which calls
 * buildApConfigUrl and, when a URL comes back, sends it through SendRequestTask. The request's
 * SaveCallback later reaches back into this fragment through hideProgress and dismiss, so
 * showProgress and hideProgress bracket that request.
 */
package app.hotspot;

import android.app.Dialog;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.whitebyte.wifihotspotutils.WifiApManager;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.helper.CustomProgressDialog;
import com.lorsato.miraapp.popupinfo.PopUp;

import g2.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;

public class HotspotSettingsFragment extends DialogFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private View rootView;

    private CustomProgressDialog progressDialog;

    final String buildApConfigUrl(DeviceInfo deviceInfo, String ssid, String password) {
        String baseUrl = getBaseUrl(deviceInfo);
        if (baseUrl.isEmpty()) {
            return null;
        }
        String url = "";
        if (!ssid.isEmpty()) {
            String encryptedPassword = CryptoUtils.encryptAesBase64(password, "ENCRYPTION_KEY_PLACEHOLDER");
            // Any line breaks in the Base64 text are removed before URL-encoding, so none of them
            // reach the psk parameter as %0A.
            if (encryptedPassword.contains("\n")) {
                encryptedPassword = encryptedPassword.replace("\n", "");
            }
            try {
                String params = "ssid=" + URLEncoder.encode(ssid, "utf-8") + "&psk=" + URLEncoder.encode(encryptedPassword, "utf-8");
                url = baseUrl + "cgi-bin/set_hotspot_ap.cgi?" + params;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return url;
    }

    private String getBaseUrl(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return "";
        }
        String webroot = deviceInfo.getParameter("webroot");
        if (webroot == null || webroot.isEmpty()) {
            InetAddress inetAddress = deviceInfo.getIpAddress();
            if (inetAddress == null) {
                return "";
            } else {
                return "http://" + inetAddress.getHostAddress() + "/";
            }
        } else {
            return CryptoUtils.urlDecode(webroot);
        }
    }

    /**
     * Opened from the btnShowPassword button, it shows the three guide images, and both the finish
     * and back callbacks just close the popup.
     */
    private void showOptionsPopUp() {
        final int[] guideImages = {
                R.drawable.hotspot_guide_1,
                R.drawable.hotspot_guide_2,
                R.drawable.hotspot_guide_3
        };

        final PopUp popUp = new PopUp(guideImages);
        popUp.setArguments(null);
        popUp.setCallback(
                new PopUp.PopUpCallback() {
                    @Override
                    public void onFinished() {
                        popUp.dismiss();
                    }

                    @Override
                    public void onBackPressed(int position) {
                        popUp.dismiss();
                    }
                }
        );
        // The popup goes through the activity's platform FragmentManager rather than this
        // fragment's manager.
        popUp.show(getActivity().getFragmentManager(), null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.custom_settings);
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.hotspot_settings, container, false);
        final EditText ssidEditText = rootView.findViewById(R.id.ssidEditText);
        final EditText passwordEditText = rootView.findViewById(R.id.editTextPassword);

        // The same manager is passed to SaveClickListener, which uses it for the local access
        // point fallback.
        final WifiApManager manager = new WifiApManager(getActivity());

        // From Android 8.0 on a hint is shown instead of the current AP configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rootView.findViewById(R.id.ap_api_oreo_text).setVisibility(View.VISIBLE);
        } else {
            // Before Android 8.0 the current SSID and key can be read back, so the user edits the
            // existing values.
            WifiConfiguration apConfig = manager.getWifiApConfiguration();
            ssidEditText.setText(apConfig.SSID);
            passwordEditText.setText(apConfig.preSharedKey);
        }

        rootView.findViewById(R.id.btnShowPassword).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOptionsPopUp();
                    }
                }
        );

        rootView.findViewById(R.id.btnCancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                }
        );

        // SaveClickListener keeps this fragment, both fields and the manager, and SaveCallback
        // reaches all of them through it.
        rootView.findViewById(R.id.btnSave).setOnClickListener(
                new SaveClickListener(this, ssidEditText, passwordEditText, manager));

        return rootView;
    }

    /**
     * Does nothing if showProgress has never created a dialog.
     */
    public void hideProgress() {
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * The first call creates the dialog through createSimple; later calls show that same instance
     * again after hideProgress dismissed it.
     */
    public void showProgress() {
        if(progressDialog == null)
            progressDialog = CustomProgressDialog.createSimple(getContext());
        else
            progressDialog.show();
    }
}
