/*
 * Holds the Bluetooth devices found by a scan in the order they arrive and shows each one by name
 * in a list row. Tapping a row passes its device to the listener given at construction. Devices
 * are only appended one at a time or cleared all at once, and each change is reported to the
 * RecyclerView so it redraws.
 */
package app.wifisetup;

import com.lorsato.miraapp.R;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter {

    private final DeviceScanFragment.DeviceListener listener;
    private final List<BluetoothDevice> devices = new ArrayList<>();

    public DeviceListAdapter(DeviceScanFragment.DeviceListener listener) {
        this.listener = listener;
    }

    public void addDevice(BluetoothDevice device) {
        // BluetoothDevice equality compares hardware addresses, so a device that the same scan
        // reports again is skipped.
        if (!devices.contains(device)) {
            devices.add(device);
            // The new device is always last, so with three devices listed it is reported as
            // inserted at index 2.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public void bindItem(final DeviceViewHolder holder, int position) {
        final BluetoothDevice device = devices.get(position);
        holder.device = device;
        holder.nameText.setText(device.getName());
        // The device is captured for each binding, so a recycled row always reports the device it
        // currently shows.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeviceSelected(device);
                }
            }
        });
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DeviceViewHolder) holder, position);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView nameText;
        public BluetoothDevice device;

        public DeviceViewHolder(View view) {
            super(view);
            rootView = view;
            nameText = view.findViewById(R.id.deviceName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }
}
