/*
 * Shows the cast devices found on the network, with start and stop buttons, a tips pager, and
 * guide, QR, cast-settings and Bluetooth-setup buttons around the list. Discovery events flow from
 * a DeviceDiscovery source through DeviceItemCollector, whose filters depend on test mode, into a
 * callback that updates DeviceListAdapter. That callback may also select, on its own, a device
 * whose name matches a saved SSID. The host activity must implement DeviceListListener. onAttach
 * creates the collector before onCreateView builds the adapter, so the callbacks check the adapter
 * for null. onResume and onPause start and stop discovery, and a connectivity receiver keeps the
 * Wi-Fi flag that is read on resume.
 */
package com.lorsato.miraapp.devicelist;

import navigation.NavigationPage;

import app.ixralor.ConnectGuideDialog;
import app.ixralor.AppPreferences;
import app.ixralor.MessageDialog;

import device.discovery.DeviceCallback;
import device.discovery.DeviceDiscovery;
import device.filter.DeviceFilter;
import device.filter.SupportedDeviceFilter;
import device.model.DeviceItemBase;

import app.controller.MiteNorManager;

import g2.CastSettingsLauncher;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teltetix.amlib.qrconnect.QrCustomObject;
import com.teltetix.amlib.qrconnect.QrScannerLauncher;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lwj.widget.viewpagerindicator.ViewPagerIndicator;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.bluetooth.BluetoothSearchActivity;
import com.lorsato.miraapp.demo.DemoDeviceInfo;
import com.lorsato.miraapp.popupinfo.PopUp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceListFragment extends Fragment implements NavigationPage {
    /**
     * Built in onCreateView and null until then, which is why the collector callbacks check it
     * before use.
     */
    private DeviceListAdapter deviceAdapter;
    /**
     * Created once in onAttach and kept when the fragment attaches again; showSearching,
     * showStopped, restartSearch and onPause start and stop it.
     */
    private DeviceItemCollector deviceCollector;
    private SwipeRefreshLayout refreshLayout;
    private View searchingView;
    private View startButton;
    private View stopButton;
    private View stoppedView;
    /**
     * Name of a device to select as soon as it is found; onPageShown loads it from preferences and
     * clears it there, and deviceAdded empties it after the first match, so each stored value
     * selects at most one device.
     */
    private String targetSsid;
    private ViewPager viewPager;
    /**
     * Written only by NetworkChangeReceiver; refreshState reads it to fall back to the stopped
     * view. It starts false, so before the first broadcast a failed Wi-Fi check leaves the views
     * unchanged.
     */
    private boolean wifiDisconnected;

    /**
     * Passed to the QR scanner launcher; it supplies a 15000 ms timeout and the image shown with
     * the scanner.
     */
    private QrConnectObject qrCodeObject = new QrConnectObject();
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    protected class QrConnectObject extends QrCustomObject {
        @Override
        public int getTimeoutMillis() {
            return 15000;
        }

        @Override
        public int getImageRes() {
            return R.drawable.im_qr_connect;
        }
    }

    /**
     * The host activity, set in onAttach and cleared in onDetach; it receives the auto-selected
     * device and is handed to the list adapter.
     */
    private DeviceListListener listener;

    public interface DeviceListListener {
        void onDeviceSelected(DeviceItemBase deviceItemBase);
    }

    public DeviceListFragment() {
        // Starting empty lets deviceAdded test isEmpty before onPageShown has loaded any value.
        this.targetSsid = "";
        this.adUnitId = "YOUR_AD_UNIT_ID";
    }

    private final String adUnitId;

    /**
     * A Handler made with no arguments is bound to the calling thread's looper, so the task runs
     * on that same thread once delayMillis has passed.
     */
    private void runDelayed(final DelayedTask delayedTask, int delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delayedTask.execute();
            }
        }, delayMillis);
    }

    public interface DelayedTask {
        void execute();
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        private NetworkChangeReceiver() {
        }

        /**
         * Registered in onCreate for connectivity changes. The flag is recomputed only while an
         * active network is connected; a broadcast with no connection leaves it as it was.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                Log.d("AMNetReceiver", "Network changed");
                DeviceListFragment.this.wifiDisconnected = !DeviceListFragment.this.isWlanConnected();
            }
        }
    }

    private void hideRefreshing() {
        this.refreshLayout.setRefreshing(false);
    }

    private void startBluetoothSearch() {
        // The Bluetooth setup screen opens only while Wi-Fi is enabled; otherwise a message dialog
        // with an empty title explains that Wi-Fi is off.
        if (((WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
            startActivity(new Intent(getContext(), BluetoothSearchActivity.class));
            return;
        }
        MessageDialog.show(getActivity(), "", getString(R.string.wifi_off_message));
    }

    private String[] getRequiredPermissions() {
        // Example: below API 31 the result holds the two location permissions, and from API 31 it
        // holds four, the same set that lacksPermissions checks.
        List permissionsWanted = new LinkedList(Arrays.asList(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}));
        if (Build.VERSION.SDK_INT >= 31) {
            permissionsWanted.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionsWanted.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        return (String[]) permissionsWanted.toArray(new String[0]);
    }

    /**
     * Reports a connection only when the interface named wlan0 has an IPv4 address whose text
     * contains "192.168.203"; any other network, an IPv6-only interface, or a SocketException
     * gives false.
     */
    private boolean isWlanConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.getDisplayName().equals("wlan0")) {
                    for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
                        if (inetAddress instanceof Inet4Address && inetAddress.getHostAddress().contains("192.168.203")) {
                            return true;
                        }

                    }
                }
            }
            return false;
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean missingCoarseLocationPermission() {
        return ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    private boolean missingFineLocationPermission() {
        return ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From API 31 all four permissions must be granted, and on older
     * versions only the two location permissions.
     */
    private boolean lacksPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return true;

            } else {
                return false;
            }
        }
        else {
            return missingCoarseLocationPermission() || missingFineLocationPermission();
        }
    }

    protected void startScan() {
        if(lacksPermissions()) {
            // Request code 999 ties this request to onRequestPermissionsResult, which starts the
            // search once everything is granted.
            this.requestPermissions(this.getRequiredPermissions(), 999);
        } else {
            this.startBluetoothSearch();
        }
    }

    /**
     * Acts only while the searching view is visible, that is, after showSearching. It stops
     * discovery, empties the list and shows the spinner, then 1500 ms later hides the spinner and
     * restarts discovery only if the fragment is still resumed, so a pause during that delay
     * leaves discovery stopped.
     */
    private void restartSearch() {
        if (this.searchingView.getVisibility() == View.VISIBLE) {
            this.deviceCollector.stop();
            this.deviceAdapter.resetItems();
            this.deviceAdapter.notifyDataSetChanged();
            showRefreshing();
            runDelayed(new DelayedTask() {
                @Override
                public void execute() {
                    DeviceListFragment.this.hideRefreshing();
                    if (DeviceListFragment.this.isResumed()) {
                        DeviceListFragment.this.deviceCollector.start();
                    }
                }
            }, 1500);
        }
    }

    private void setupCollectorFilters() {
        // Clearing first keeps filters from piling up, since this runs from onAttach and on every
        // onPageShown.
        this.deviceCollector.clearFilters();
        if (AppPreferences.isTestMode(getContext())) {
            // In test mode the only devices dropped are those whose info is an AirPlayDeviceInfo;
            // otherwise SupportedDeviceFilter decides.
            this.deviceCollector.addFilter(new DeviceFilter() {
                @Override
                protected boolean isAllowed(Context context, DeviceItemBase deviceItem) {
                    return !(deviceItem.getDevice() instanceof AirPlayDeviceInfo);
                }
            });
        } else {
            this.deviceCollector.addFilter(new SupportedDeviceFilter());
        }
    }

    /**
     * Starts discovery, marks the start button as selected and shows the searching view;
     * restartSearch relies on that visibility.
     */
    private void showSearching() {
        this.deviceCollector.start();
        this.stopButton.setBackgroundResource(R.drawable.search_button_normal);
        this.startButton.setBackgroundResource(R.drawable.search_button_selected);
        this.searchingView.setVisibility(View.VISIBLE);
        this.stoppedView.setVisibility(View.INVISIBLE);
    }

    private void showInitError() {
        // Cannot be cancelled; its OK button only closes it and does not retry.
        new AlertDialog.Builder(getActivity()).setMessage("INIT Error, please retry.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        }).setCancelable(false).create().show();
    }

    /**
     * Keys are page positions. Key 0 first gets the search tip and is replaced by the cast tip
     * when Google Play services are available, so there are always exactly two pages.
     */
    private class DevicePagerAdapter extends PagerAdapter {
        private Map<Integer, Integer> iconResIds;

        private DevicePagerAdapter() {
            this.iconResIds = new HashMap<Integer, Integer>() {
                {
                    put(0, R.drawable.im_tip_search);
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                        put(0, R.drawable.im_tip_cast);
                    }
                    put(1, R.drawable.im_tip_miracast);
                }
            };
        }

        @Override
        public int getCount() {
            return this.iconResIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, as instantiateItem returns it.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            // Inflated without a parent and then added to the pager's container; the image is
            // chosen by position, 0 or 1.
            View page = ((LayoutInflater) DeviceListFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_tip_page, null);
            ((ImageView) page.findViewById(R.id.tip_image)).setImageResource(this.iconResIds.get(position));
            viewGroup.addView(page);
            return page;
        }
    }

    /**
     * Mirror of showSearching: stops discovery, marks the stop button as selected and shows the
     * stopped view.
     */
    private void showStopped() {
        this.deviceCollector.stop();
        this.stopButton.setBackgroundResource(R.drawable.search_button_selected);
        this.startButton.setBackgroundResource(R.drawable.search_button_normal);
        this.searchingView.setVisibility(View.INVISIBLE);
        this.stoppedView.setVisibility(View.VISIBLE);
    }

    private void showRefreshing() {
        this.refreshLayout.setRefreshing(true);
    }

    /**
     * When the wlan check passes, switches to searching and then restarts the search; when it
     * fails and the receiver has flagged a disconnect, switches to stopped; otherwise the views
     * stay as they are.
     */
    private void refreshState() {
        if (isWlanConnected()) {
            showSearching();
            restartSearch();
        } else if (this.wifiDisconnected) {
            showStopped();
        }
    }

    /**
     * color2 fills the whole area and color1 is drawn over it, inset by the given pixels. For
     * example, a bottom inset of 10 leaves a 10-pixel strip of color2 along the bottom edge, and
     * with all insets 0 color1 covers everything.
     */
    protected LayerDrawable createLayerDrawable(int color1, int color2, int left, int top, int right, int bottom) {
        Drawable[] layers = new Drawable[2];
        layers[0] = new ColorDrawable(color2);
        layers[1] = new ColorDrawable(color1);
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(1, left, top, right, bottom);
        return layerDrawable;
    }

    /**
     * Sets the toolbar title and reloads the filters. A stored target SSID is consumed, then the
     * search is restarted so that deviceAdded can match it; otherwise, when the current MiteNor
     * device is a DemoDeviceInfo, the search is restarted. The method always returns true.
     */
    @Override
    public boolean onPageShown() {
        ((Toolbar) getActivity().findViewById(R.id.toolbar)).setTitle(getString(R.string.title_search_device));
        DeviceInfo deviceInfo = MiteNorManager.getInstance().getDeviceInfo();
        SharedPreferences prefs = getActivity().getSharedPreferences("com.lorsato.miraapp", Context.MODE_PRIVATE);
        this.targetSsid = prefs.getString("TargetDeviceSSID", "");
        setupCollectorFilters();
        if (!this.targetSsid.isEmpty()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("TargetDeviceSSID", "");
            // commit writes at once, so the stored value is already cleared before the search
            // restarts and cannot trigger a second selection.
            editor.commit();
            showSearching();
            restartSearch();
        } else if (deviceInfo instanceof DemoDeviceInfo) {
            restartSearch();
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement DeviceListListener; otherwise the RuntimeException at the end is
        // thrown.
        super.onAttach(context);
        if (context instanceof DeviceListListener) {
            this.listener = (DeviceListListener) context;
            if (this.deviceCollector == null) {
                this.deviceCollector = new DeviceItemCollector(context);
                setupCollectorFilters();
            }
            try {
                // A new DeviceDiscovery source is added on every attach; any exception while
                // creating it shows the init error dialog and leaves the collector without that
                // source.
                this.deviceCollector.addSource(new DeviceDiscovery());
            } catch (IllegalStateException e) {

                showInitError();
            } catch (Exception e) {

                showInitError();
            }
            // Replaces the collector's listener on each attach, so events always reach the current
            // fragment state.
            this.deviceCollector.setListener(new DeviceCallback() {

                @Override
                public void deviceRemoved(DeviceItemBase device) {
                    DeviceInfo deviceInfo = MiteNorManager.getInstance().getDeviceInfo();
                    // A removal is ignored when the device's display name equals the current
                    // MiteNor device's name, so that entry stays listed; removals are also skipped
                    // while the adapter is not yet built.
                    if (!device.getDisplayName().equals(deviceInfo.getName()) && DeviceListFragment.this.deviceAdapter != null) {
                        DeviceListFragment.this.deviceAdapter.removeItem(device);
                        DeviceListFragment.this.deviceAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void deviceAdded(DeviceItemBase device) {
                    if (DeviceListFragment.this.deviceAdapter != null) {
                        DeviceListFragment.this.deviceAdapter.addItem(device);
                        DeviceListFragment.this.deviceAdapter.notifyDataSetChanged();
                        // Names are compared ignoring case, so a target "Living-Room" matches a
                        // device named "living-room"; targetSsid is cleared before the callback so
                        // that later events cannot select again.
                        if (!DeviceListFragment.this.targetSsid.isEmpty() && device.getDeviceName().equalsIgnoreCase(DeviceListFragment.this.targetSsid)) {
                            DeviceListFragment.this.targetSsid = "";
                            DeviceListFragment.this.listener.onDeviceSelected(device);
                        }
                    }
                }
            });
            return;
        }
        throw new RuntimeException(context.toString() + " must implement DeviceListListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered on the activity here and unregistered in onDestroy; these two
        // calls must stay paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(this.networkReceiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_device_list, menu);
        // Each time the menu is built, onPageShown runs again, so the title, filters and SSID
        // handling are refreshed then too.
        onPageShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_list, container, false);
        // Needed so that onCreateOptionsMenu runs, which in turn calls onPageShown.
        setHasOptionsMenu(true);
        LayerDrawable searchButton = createLayerDrawable(-16745730, -41431, 0, 0, 0, 10);
        LayerDrawable searchButtonAct = createLayerDrawable(-16745730, -41431, 0, 0, 0, 0);
        this.startButton = rootView.findViewById(R.id.search_start_button);
        this.stopButton = rootView.findViewById(R.id.search_stop_button);
        this.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceListFragment.this.showStopped();
            }
        });
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceListFragment.this.showSearching();
            }
        });
        rootView.findViewById(R.id.cast_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While PopUp.shouldShowAgain reports true for this key, a one-page guide with a
                // don't-show-again checkbox comes first; finishing it opens the cast settings, and
                // pressing back only dismisses it. Otherwise the cast settings open directly.
                if (PopUp.shouldShowAgain(DeviceListFragment.this.getActivity(), "miracast_connect_guide.PopUp.NOT_SHOW_AGAIN_BUNDLE_KEY")) {
                    Bundle args = new Bundle();
                    args.putBoolean("PopUp.SHOULD_SHOW_CHECK_BOX_KEY", true);
                    args.putString("PopUp.NOT_SHOW_AGAIN_BUNDLE_KEY", "miracast_connect_guide.PopUp.NOT_SHOW_AGAIN_BUNDLE_KEY");

                    int[] drawables = new int[1];
                    drawables[0] = R.drawable.im_tip_miracast;
                    final PopUp popUp = new PopUp(drawables);
                    popUp.setArguments(args);
                    popUp.setMessage(R.string.miracast_guide_message);
                    popUp.setCallback(new PopUp.PopUpCallback() {
                        @Override
                        public void onFinished() {
                            popUp.dismiss();
                            CastSettingsLauncher.openCastSettings(DeviceListFragment.this.getActivity());
                        }

                        @Override
                        public void onBackPressed(int numberOfLastPage) {
                            popUp.dismiss();
                        }
                    });
                    popUp.show(DeviceListFragment.this.getActivity().getFragmentManager(), null);
                    return;
                }
                CastSettingsLauncher.openCastSettings(DeviceListFragment.this.getActivity());
            }
        });
        this.viewPager = rootView.findViewById(R.id.device_tips_pager);
        this.viewPager.setAdapter(new DevicePagerAdapter());
        ((ViewPagerIndicator) rootView.findViewById(R.id.device_tips_indicator)).setViewPager(this.viewPager);
        this.stoppedView = rootView.findViewById(R.id.stopped_view);
        this.searchingView = rootView.findViewById(R.id.searching_view);
        View guideView = rootView.findViewById(R.id.connect_guide_button);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectGuideDialog.showEzmiraGuide(getActivity());
            }
        });

        rootView.findViewById(R.id.qr_connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the QR scanner with the timeout and image that qrCodeObject supplies.
                new QrScannerLauncher().startScannerWithDefaultRequest(DeviceListFragment.this.getActivity(), qrCodeObject);
            }
        });

        rootView.findViewById(R.id.bluetooth_setup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the permission check first, so the Bluetooth search may begin only
                // after the permission result arrives.
                startScan();
            }
        });

        RecyclerView recyclerView = rootView.findViewById(R.id.device_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        // listener is already set at this point because onAttach runs before onCreateView.
        this.deviceAdapter = new DeviceListAdapter(this.listener);
        recyclerView.setAdapter(this.deviceAdapter);
        this.refreshLayout = rootView.findViewById(R.id.device_refresh);
        // Pull-to-refresh goes through restartSearch, which acts only while the searching view is
        // visible.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DeviceListFragment.this.restartSearch();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.networkReceiver != null) {
            getActivity().unregisterReceiver(this.networkReceiver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops discovery while the fragment is paused; onResume restarts it through refreshState
        // when the wlan check passes.
        this.deviceCollector.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored; if any permission is denied, nothing
        // further happens.
        if (requestCode == 999) {
            // Granted only when there is at least one result and every result is granted
            boolean granted = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                }
                if (!granted) {
                    break;
                }
            }
            if (granted) {
                startBluetoothSearch();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the search state from the current network on every resume, including the
        // first.
        refreshState();
    }
}
