/*
 * Wraps a DeviceInfo with the same name logic and select behaviour as AirPlayDeviceItem, but with
 * a different icon.
 */
package device.model;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.lorsato.miraapp.R;

public class DeviceItem extends DeviceItemBase {

    /**
     * No address or version provider is set here, so getAddress and getVersion from the base class
     * both return "".
     */
    public DeviceItem(Object device) {
        super(device);
    }

    private DeviceInfo getDeviceInfo() {
        return (DeviceInfo) getDevice();
    }

    @Override
    public void select(Context context, DeviceActionListener listener) {
        if (listener != null) {
            listener.accept(getDeviceInfo());
        }
    }

    @Override
    public String getDisplayName() {
        String displayName = getDeviceInfo().getParameter("name");
        return displayName == null || displayName.isEmpty() ? getDeviceInfo().getName() : displayName;
    }

    @Override
    public String getDeviceName() {
        return getDeviceInfo().getName();
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_phone;
    }
}
