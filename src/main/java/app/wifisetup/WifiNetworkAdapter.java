/*
 * Lists Wi-Fi scan results for the network picker. It keeps only networks whose security type is
 * in the list passed at construction, and only one entry per SSID and BSSID pair. Each row shows
 * the SSID and a signal icon chosen from the result's level, and tapping a row hands its
 * ScanResult to the NetworkPickedListener. Results build up over repeated addResults calls, and
 * each call redraws the whole list.
 */
package app.wifisetup;

import com.lorsato.miraapp.R;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ixralor.WifiSecurityHelper;

import java.util.ArrayList;
import java.util.List;

public class WifiNetworkAdapter extends RecyclerView.Adapter {
    /**
     * Allowed security type names, each compared against the label WifiSecurityHelper gives a
     * result; an empty list lets no result through.
     */
    private ArrayList<String> securityTypes;
    private final NetworkPickerFragment.NetworkPickedListener listener;
    private final List<ScanResult> results = new ArrayList<>();

    public WifiNetworkAdapter(NetworkPickerFragment.NetworkPickedListener listener, ArrayList<String> securityTypes) {
        this.listener = listener;
        this.securityTypes = securityTypes;
    }

    private boolean matchesSecurity(ScanResult result) {
        String resultType = WifiSecurityHelper.getSecurityType(result);
        for (String secType : securityTypes) {
            // String.equals is case-sensitive, so a label must match a listed type character for
            // character.
            if (resultType.equals(secType)) {
                return true;
            }
        }
        return false;
    }

    private void setSignalIcon(ResultViewHolder holder, ScanResult result) {
        // Level is in dBm, and higher means stronger: -45 gives four bars, -55 three, -65 two, -68
        // one, and -70 or weaker none.
        if (result.level > -50) {
            holder.signalIcon.setImageResource(R.drawable.ic_network_wifi_4_bar_black_24dp);
        } else if (result.level > -60) {
            holder.signalIcon.setImageResource(R.drawable.ic_network_wifi_3_bar_black_24dp);
        } else if (result.level > -67) {
            holder.signalIcon.setImageResource(R.drawable.ic_network_wifi_2_bar_black_24dp);
        } else if (result.level > -70) {
            holder.signalIcon.setImageResource(R.drawable.ic_network_wifi_1_bar_black_24dp);
        } else {
            holder.signalIcon.setImageResource(R.drawable.ic_network_wifi_0_bar_black_24dp);
        }
    }

    /**
     * Each scan delivers new result objects, so an entry is matched by its network (SSID) and
     * access point (BSSID).
     */
    private boolean isListed(ScanResult result) {
        // This is a linear scan over the listed entries, so each addResults call makes about
        // listed × incoming comparisons.
        for (ScanResult listed : results) {
            if (TextUtils.equals(listed.SSID, result.SSID) && TextUtils.equals(listed.BSSID, result.BSSID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Results accumulate across calls and are never cleared here. An entry for a network and access
     * point already listed is skipped.
     */
    public void addResults(List<ScanResult> scanResults) {
        for (ScanResult result : scanResults) {
            if (!matchesSecurity(result)) {
                continue;
            }

            if (!isListed(result)) {
                results.add(result);
            }
        }
        // One full refresh covers however many rows this call appended, including none.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public void bindItem(ResultViewHolder holder, final int pos) {
        final ScanResult result = results.get(pos);

        holder.scanResult = result;
        holder.ssidText.setText(result.SSID);
        setSignalIcon(holder, result);

        // The listener is checked at click time; when it is null, taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNetworkPicked(result);
                }
            }
        });
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifinetwork, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ResultViewHolder)holder, position);
    }

    /**
     * Holds the row's SSID label and signal icon, looked up once when the row is inflated.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder {
        public final TextView ssidText;
        public ImageView signalIcon;
        public ScanResult scanResult;
        public ResultViewHolder(View view) {
            super(view);
            signalIcon = view.findViewById(R.id.item_signal);
            ssidText = view.findViewById(R.id.item_ssid);
        }
    }
}
