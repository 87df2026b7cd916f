/*
 * Collects a Wi-Fi network and password and sends them through RpcClient to a device connected
 * over Bluetooth, then waits for the device to report the outcome over JSON-RPC. When the view is
 * created it preselects the network the phone is on and asks the device for its internet status.
 * That notification triggers a query for supported security types, whose answer ends the loading
 * indicator and fills securityTypes for the network picker. Pressing connect calls addNetwork and
 * starts a one-minute timeout. A connection_result notification leads to the connected screen or a
 * failure dialog, and the timeout, if it fires first, shows the failure dialog.
 */
package app.wifisetup;

import com.lorsato.miraapp.R;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.NotificationHandler;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

import app.host.TitleProvider;
import app.ixralor.MessageDialog;
import bluetooth.RpcClient;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiPasswordFragment extends BaseFragment implements TitleProvider {
    private static final String TAG = "WifiPasswordFragment";
    /**
     * The device being configured; its name is the screen title, and it is handed on to the
     * connected screen.
     */
    private final BluetoothDevice device;
    private final RpcClient serviceClient;
    private ImageView passwordToggle;
    private EditText passwordField;
    private TextView ssidPicker;
    private TextView ssidText;
    private Button connectButton;
    private boolean passwordVisible = false; 
    /**
     * Filled from the device's query_supported_wifi_type notification and passed to each
     * NetworkPickerFragment to filter networks.
     */
    private ArrayList<String> securityTypes = new ArrayList<>();
    private int pendingCount = 0;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread whichever thread scheduled
     * it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set from the phone's current connection at start-up or by the picker, then sent along with
     * the password by submitPassword.
     */
    private ScanResult selectedNetwork;

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onConnectionFailed();
        }
    };

    public WifiPasswordFragment(BluetoothDevice device, RpcClient serviceClient) {
        this.device = device;
        this.serviceClient = serviceClient;

        // The handlers are added to the given RpcClient at construction, so this fragment answers
        // device messages from then on.
        registerRpcHandlers();
    }

    private void onConnectionFailed() {
        // Cancelling the pending timeout stops a failure the device reported from producing a
        // second dialog a minute later.
        handler.removeCallbacks(timeoutTask);
        hideLoading();
        showDialog(getString(R.string.connection_failed), getString(R.string.didnt_hear_back_from_the_wi_fi_device_please_try_again));
    }

    private void showConnectedFragment() {
        // Success also cancels the timeout; otherwise the failure dialog would appear over the
        // connected screen.
        handler.removeCallbacks(timeoutTask);
        hideLoading();

        Fragment fragment = new ConnectedDeviceFragment(device);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The connected screen is added on top rather than replacing this one, with a back-stack
        // entry so back returns to this form.
        transaction.add(R.id.main_fragment_place, fragment, ConnectedDeviceFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        // The result may arrive after the user has left the app and the state was saved.
        transaction.commitAllowingStateLoss();
    }

    private void submitPassword() {
        showLoading();
        serviceClient.addNetwork(selectedNetwork, passwordField.getText().toString());
        // Treat the attempt as failed if no result arrives within a minute.
        handler.removeCallbacks(timeoutTask);
        // Because the pending timeout was removed just above, a repeat press restarts the full
        // minute instead of queuing a second timeout.
        handler.postDelayed(timeoutTask, 60000);
    }

    /**
     * Removes every double quote, not only the surrounding ones, so an SSID wrapped in quote
     * characters such as "Home" becomes Home; null or empty input gives null.
     */
    public static String stripQuotes(String ssid) {
        if (ssid == null || ssid.isEmpty()) {
            return null;
        }
        return ssid.replaceAll("\"", "");
    }

    private void sendInitialQueries() {
        serviceClient.queryInternetStatus();
    }


    private void loadCurrentNetwork() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();

        WifiInfo info = wifiManager.getConnectionInfo();
        // WifiInfo reports the SSID wrapped in quotes while ScanResult.SSID is bare, so the quotes
        // are stripped before comparing.
        String ssid = stripQuotes(info.getSSID());
        if (results != null) {
            // There is no early exit, so when several access points share the SSID, the last one
            // in the scan list becomes selectedNetwork.
            for (ScanResult result : results) {
                if (ssid.equals(result.SSID)) {
                    selectedNetwork = result;
                    showSelectedSsid();
                }
            }
        }
    }

    private void refreshStatus() {
        serviceClient.querySupportedWifiType();
    }

    private void registerRpcHandlers() {

        serviceClient.addRequestHandler(new RequestHandler() {
            @Override
            public String[] handledRequests() {
                return new String[] { "query_internet_status", "query_supported_wifi_type",
                        "connect_network", "add_network" };
            }

            @Override
            public JSONRPC2Response process(JSONRPC2Request jsonRpcRequest, MessageContext messageContext) {
                Logger.logVerbose(TAG, "method " + jsonRpcRequest.getMethod());

                // The two queries yield a null response, connect_network and add_network are
                // answered with result 0 under the request's ID, and any other method gets
                // METHOD_NOT_FOUND.
                if (jsonRpcRequest.getMethod().equals("query_internet_status")) {
                    return null;
                } else if (jsonRpcRequest.getMethod().equals("query_supported_wifi_type")) {
                    return null;
                } else if (jsonRpcRequest.getMethod().equals("connect_network")) {
                    return new JSONRPC2Response(0, jsonRpcRequest.getID());
                } else if (jsonRpcRequest.getMethod().equals("add_network")) {
                    return new JSONRPC2Response(0, jsonRpcRequest.getID());
                }

                return new JSONRPC2Response(JSONRPC2Error.METHOD_NOT_FOUND, jsonRpcRequest.getID());
            }
        });

        serviceClient.addNotificationHandler(new NotificationHandler() {
            @Override
            public String[] handledNotifications() {
                return new String[] { "query_internet_status", "query_supported_wifi_type", "connection_result" };
            }

            @Override
            public void process(JSONRPC2Notification jsonRpcNotification, MessageContext messageContext) {
                Logger.logVerbose(TAG, " got notification " + jsonRpcNotification.toString());

                // The internet-status notification only logs the state and then chains to the
                // supported-type query, so the second start-up step waits for the first.
                if (jsonRpcNotification.getMethod().equals("query_internet_status")) {
                    Map<String, Object> namedParams = jsonRpcNotification.getNamedParams();
                    String connectState = (String)namedParams.get("result");

                    Logger.logVerbose(TAG, "Connected state " + connectState );
                    refreshStatus();
                } else if (jsonRpcNotification.getMethod().equals("query_supported_wifi_type")) {
                    // This notification ends the loading indicator shown in onCreateView, since it
                    // is the last step of the start-up queries.
                    hideLoading();
                    List<Object> supportedTypes = jsonRpcNotification.getPositionalParams();
                    // Positional parameters replace the list with their string forms; with none,
                    // the list falls back to WPA, WPA2 and OPEN. For example, the params WPA2 and
                    // WEP leave exactly those two types.
                    if (supportedTypes != null) {
                        securityTypes.clear();
                        for (Object type : supportedTypes) {
                            securityTypes.add(type.toString());
                        }
                    } else {
                        securityTypes.clear();
                        securityTypes.add("WPA");
                        securityTypes.add("WPA2");
                        securityTypes.add("OPEN");
                    }
                } else if (jsonRpcNotification.getMethod().equals("connection_result")) {
                    String result = (String)(jsonRpcNotification.getNamedParams().get("result"));
                    // Any other result string is ignored, which leaves the timeout to report
                    // failure.
                    if (result.equals("connection_succeeded")) {
                        showConnectedFragment();
                    } else if (result.equals("connection_failed")) {
                        onConnectionFailed();
                    }
                }
            }
        });

        serviceClient.setResponseListener(new RpcClient.ResponseListener() {
            @Override
            public void onResponse(JSONRPC2Response jsonRpcResponse, HashMap pendingRequests) {
                // pendingRequests maps request IDs to method names; a response whose ID is not in
                // it is not logged.
                String method = (String)pendingRequests.get(jsonRpcResponse.getID());
                if (method != null) {
                    Logger.logVerbose(TAG, "response method " + method + " resp " + jsonRpcResponse);
                }
            }
        });
    }

    private void bindViews(View view) {
        ssidText = view.findViewById(R.id.ssid_id);
        ssidPicker = view.findViewById(R.id.ssid_picker);
        passwordField = view.findViewById(R.id.password_id);
        connectButton = view.findViewById(R.id.connectButton);

        passwordToggle = view.findViewById(R.id.toggle_password);
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });
        ssidPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is built on each tap and given the current securityTypes, so it
                // offers only networks of those types.
                NetworkPickerFragment fragment = new NetworkPickerFragment(securityTypes);
                fragment.setNetworkPickedListener(new NetworkPickerFragment.NetworkPickedListener() {
                    @Override
                    public void onNetworkPicked(ScanResult result) {
                        // Pops the picker off the back stack before showing the chosen SSID on
                        // this form.
                        getActivity().getSupportFragmentManager().popBackStack();
                        selectedNetwork = result;
                        ssidText.setText(selectedNetwork.SSID);
                    }
                });

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.main_fragment_place, fragment, NetworkPickerFragment.class.getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    private void showDialog(final String title, final String message) {
        // A finishing activity gets no dialog; otherwise the dialog is posted to the UI thread, so
        // callers on any thread can use this method.
        if (getActivity().isFinishing()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog.show(getActivity(), title, message);
            }
        });
    }

    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        if (passwordVisible) {
            // TYPE_TEXT_FLAG_NO_SUGGESTIONS keeps the keyboard from suggesting words while the
            // password is shown in clear text.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            passwordToggle.setImageResource(R.drawable.ic_password_invisible);
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordToggle.setImageResource(R.drawable.ic_password_visible);
        }
        // Changing the input type moves the cursor, so it is placed back after the last typed
        // character.
        passwordField.setSelection(passwordField.getText().length());
    }

    private void showSelectedSsid() {
        ssidText.setText(selectedNetwork.SSID);
    }


    @Override
    public void updateTitle() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(device.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifinetworks, container, false);

        bindViews(view);
        // Loading stays on until the supported-type notification arrives or another path calls
        // hideLoading.
        showLoading();

        // Preselection runs before the queries go out, and it needs the views bound above because
        // it writes to ssidText.
        loadCurrentNetwork();
        sendInitialQueries();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied from the device name on each resume.
        updateTitle();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the page is gone, a pending timeout has no screen to report to.
        handler.removeCallbacks(timeoutTask);
    }
}
