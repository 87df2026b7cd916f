/*
 * Scans for nearby Bluetooth devices and lists those whose names end in a separator followed by
 * eight hex digits, then hands the one the user taps to the host activity through DeviceListener.
 * A scan starts when the view is created and again on each swipe-to-refresh. A broadcast receiver,
 * registered in onResume and unregistered in onPause, feeds found devices into DeviceListAdapter
 * and stops the refresh indicator when discovery finishes. The empty view is hidden while scanning
 * and checked again whenever a device is added or discovery ends. The same receiver also shows
 * toasts for Bluetooth link changes and A2DP connection changes.
 */
package app.wifisetup;

import com.lorsato.miraapp.R;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.host.TitleProvider;
import app.ui.ColorDividerDecoration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceScanFragment extends BaseFragment implements TitleProvider {
    private static final String TAG = "DeviceScanFragment";

    private DeviceListAdapter adapter;
    private BluetoothAdapter bluetoothAdapter;
    private View emptyView;
    private SwipeRefreshLayout swipeRefresh;
    // Set when a running discovery is cancelled, so its finish broadcast is ignored.
    private boolean restarting;
    private Toolbar toolbar;
    /**
     * Set from the host activity in onAttach and cleared in onDetach; the adapter receives
     * whatever value it holds when the view is created.
     */
    private DeviceListener listener;

    public interface DeviceListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Receive action " + action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Unnamed devices and names without the hex suffix are ignored; the first matching
                // device also stops the refresh spinner.
                if (device.getName() != null && hasHexSuffix(device.getName())) {
                    hideRefreshing();
                    adapter.addDevice(device);
                    updateEmptyState();
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (!restarting) {
                    hideRefreshing();
                    updateEmptyState();
                } else {
                    // Clearing the flag here lets the finish broadcast of the new discovery end
                    // the refresh normally.
                    restarting = false;
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Toast.makeText(getActivity().getApplicationContext(), "BT Connected", Toast.LENGTH_SHORT).show();
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Toast.makeText(getActivity().getApplicationContext(), "BT Disconnected", Toast.LENGTH_SHORT).show();
            } else    if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                Toast.makeText(getActivity().getApplicationContext(), "BT Disconnect requested", Toast.LENGTH_SHORT).show();
            } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // EXTRA_STATE holds a BluetoothProfile connection state; 0 is used when the extra
                // is missing.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                Log.d(TAG, "connect state="+state);
                Toast.makeText(getActivity().getApplicationContext(), "BT Connect status "+state, Toast.LENGTH_SHORT).show();

            }
        }
    };

    public static boolean hasHexSuffix(String s) {
        // The pattern needs at least one character, then one of '-', '_', '#' or a space, then
        // exactly eight hex digits at the end. For example, Speaker-1A2B3C4D matches, while
        // Speaker1A2B3C4D (no separator) and Speaker-1A2B3C (six digits) do not.
        Pattern p = Pattern.compile("(.+[-_# ])[0-9A-Fa-f]{8}$");
        Matcher m = p.matcher(s);
        return m.find();
    }

    public static DeviceScanFragment newInstance(int columnCount) {
        DeviceScanFragment fragment = new DeviceScanFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void startScan() {
        hideEmptyView();
        showRefreshing();
        // A discovery that is already running is cancelled first, and the restarting flag makes
        // the receiver ignore that run's finish broadcast, so the spinner shown above stays up for
        // the new scan.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
            restarting = true;
        }
        // The list is cleared before discovery restarts, so results from the new scan are not
        // mixed with stale ones.
        adapter.clearDevices();
        bluetoothAdapter.startDiscovery();
    }

    private void registerDiscoveryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered on the activity, so unregisterDiscoveryReceiver must be
        // paired with it; onResume and onPause keep the two balanced.
        getActivity().registerReceiver(receiver, filter);
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    private void unregisterDiscoveryReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    private void updateEmptyState() {
        // With no adapter yet, the count is treated as zero, which shows the empty view.
        int count = adapter == null ? 0 : adapter.getItemCount();

        if (count < 1) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    private void hideRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    private void hideEmptyView() {
       // INVISIBLE hides the view but keeps its space in the layout.
       emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void updateTitle() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement DeviceListener; attaching to any other context throws
        // at once.
        if (context instanceof DeviceListener) {
            listener = (DeviceListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement BTDeviceListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once here and reused by each startScan call.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devicelist, container, false);

        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.devicelist);
        emptyView = view.findViewById(R.id.empty_view);

        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startScan();
            }
        });
        toolbar = getActivity().findViewById(R.id.toolbar);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        ColorDividerDecoration itemDecoration = new ColorDividerDecoration(getActivity(),
                LinearLayoutManager.VERTICAL);
        int color = Color.GRAY;
        itemDecoration.setColor(color);
        recyclerView.addItemDecoration(itemDecoration);

        // Built after onAttach, so the adapter receives the host activity as its listener.
        adapter = new DeviceListAdapter(listener);
        recyclerView.setAdapter(adapter);

        // Scanning starts as soon as the list exists, and the spinner shows until a match is found
        // or discovery ends.
        startScan();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterDiscoveryReceiver();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only this screen's device list menu remains after this.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.devicelist, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        // Registered on every resume to match the unregister in onPause, so broadcasts are
        // received only between those two callbacks.
        registerDiscoveryReceiver();
    }
}
