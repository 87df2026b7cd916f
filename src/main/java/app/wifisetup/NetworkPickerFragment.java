/*
 * Fills a list once, when its view is created, from the scan results WifiManager already holds. It
 * hands those results, together with the allowed security types, to WifiNetworkAdapter. No new
 * scan is started and swipe refresh is disabled, so the list does not change while shown. The
 * picked-network listener reaches the adapter only in onCreateView, so it must be set before the
 * view is created.
 */
package app.wifisetup;

import com.lorsato.miraapp.R;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.host.TitleProvider;

import java.util.ArrayList;

/**
 * Lists the phone's Wi-Fi scan results whose security the device supports; a tap hands the
 * network to the listener.
 */
public class NetworkPickerFragment extends BaseFragment implements TitleProvider {
    private final ArrayList<String> securityTypes;
    private NetworkPickedListener listener;

    public interface NetworkPickedListener {
        void onNetworkPicked(ScanResult result);
    }

    public NetworkPickerFragment(ArrayList<String> securityTypes) {
        this.securityTypes = securityTypes;
    }

    public void setNetworkPickedListener(NetworkPickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateTitle() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.choose_network));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devicelist, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.devicelist);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter gets the listener as it is at this moment; a later setNetworkPickedListener
        // call does not reach this adapter.
        WifiNetworkAdapter adapter = new WifiNetworkAdapter(listener, securityTypes);
        recyclerView.setAdapter(adapter);

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Reads the last results the system holds, without starting a scan, so the rows may be old
        // or absent.
        adapter.addResults(wifiManager.getScanResults());

        view.findViewById(R.id.swipeRefresh).setEnabled(false);
        // Checked after the results are added: when the adapter ends up with zero rows, the empty
        // view is shown instead of a blank list.
        view.findViewById(R.id.empty_view).setVisibility(adapter.getItemCount() < 1 ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title again each time the screen comes back to the front, for example after a
        // screen pushed over it is removed.
        updateTitle();
    }
}
