/*
 * Feeds a RecyclerView of selectable devices from a raw list of DeviceItemBase entries, which is
 * seeded with one demo DeviceItem at construction and again after resetItems. Callers add and
 * remove entries. Each bound row shows a name, an optional subtitle and icon, and a check mark
 * when its display name matches the device currently reported by the MiteNorManager singleton.
 * Tapping a row requests a redraw of every row and passes the tapped entry to the listener given
 * at construction.
 */
package com.lorsato.miraapp.devicelist;

import device.model.DeviceItem;
import device.model.DeviceItemBase;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.controller.MiteNorManager;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.lorsato.miraapp.R;
import com.lorsato.miraapp.demo.DemoDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter {

    private final DeviceListFragment.DeviceListListener listener;
    /**
     * Untyped list that holds DeviceItemBase entries. The instance initializer adds the demo
     * entry, so a fresh adapter reports a count of 1.
     */
    private List items = new ArrayList(){{
        DemoDeviceInfo demoDeviceInfo = DemoDeviceInfo.createDemo();
        add(new DeviceItem(demoDeviceInfo));
    }};

    public DeviceListAdapter(DeviceListFragment.DeviceListListener deviceListListener) {
        this.listener = deviceListListener;
    }

    /**
     * An entry already present by equals is skipped, so adding the same device twice leaves one
     * row. The change is not announced to the RecyclerView here.
     */
    public void addItem(DeviceItemBase deviceItemBase) {
        if (!items.contains(deviceItemBase)) {
            items.add(deviceItemBase);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Empties the list and seeds it again with a newly created demo entry, so the count returns to
     * 1.
     */
    public void resetItems() {
        items.clear();
        DemoDeviceInfo demoDeviceInfo = DemoDeviceInfo.createDemo();
        addItem(new DeviceItem(demoDeviceInfo));
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final ImageView checkView;
        public final ImageView iconView;
        public final TextView subtitleView;
        public final TextView titleView;

        public DeviceViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.titleView);
            this.iconView = view.findViewById(R.id.iconView);
            this.subtitleView = view.findViewById(R.id.subtitleView);
            this.checkView = view.findViewById(R.id.checkView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((DeviceViewHolder) viewHolder, position);
    }

    public void bindItem(final DeviceViewHolder holder, int position) {
        final DeviceItemBase item = (DeviceItemBase) this.items.get(position);
        if (!item.getVersion().isEmpty()) {
            holder.subtitleView.setText("(" + item.getAddress() + ")" + item.getVersion());
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else if (item instanceof DeviceItem) {
            holder.subtitleView.setText("Play videos on your device");
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
        holder.titleView.setText(item.getDisplayName());
        if (item instanceof DeviceItem) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(item.getIconResId());
        }
        // The selected name is the device's "name" parameter when it is set, otherwise its plain
        // name. Matching rows get the check image and the others clear it, because a recycled
        // holder still carries the previous row's image.
        DeviceInfo deviceInfo = MiteNorManager.getInstance().getDeviceInfo();
        String parameter = deviceInfo.getParameter("name") != null ? deviceInfo.getParameter("name") : deviceInfo.getName();
        if (item.getDisplayName().equals(parameter)) {
            holder.checkView.setImageResource(R.drawable.icon_check_24dp);
        } else {
            holder.checkView.setImageDrawable(null);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override 
            public void onClick(View view) {
                try {
                    // Reads the position at click time rather than the bound one, so a row that
                    // moved after binding still resolves to its current entry. A missing position
                    // makes get throw; the catch prints the error and the listener is not called.
                    int adapterPosition = holder.getAdapterPosition();
                    DeviceItemBase deviceItemBase = (DeviceItemBase) DeviceListAdapter.this.items.get(adapterPosition);
                    // Requests a redraw of all rows, and each row recomputes its check mark from
                    // MiteNorManager when it is bound again.
                    DeviceListAdapter.this.notifyDataSetChanged();
                    DeviceListAdapter.this.listener.onDeviceSelected(deviceItemBase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_list_row, viewGroup, false));
    }

    /**
     * Removes the entry by equals and ignores absent entries. As with addItem, no change
     * notification is sent.
     */
    public void removeItem(DeviceItemBase deviceItemBase) {
        if (this.items.contains(deviceItemBase)) {
            this.items.remove(deviceItemBase);
        }
    }
}
