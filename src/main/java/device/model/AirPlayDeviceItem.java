/*
 * Wraps a DeviceInfo and adds two lazily evaluated providers: the version comes from the srcvers
 * parameter and the address from the info's IP address. The display name prefers the name
 * parameter, and select passes the wrapped info to the listener.
 */
package device.model;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.lorsato.miraapp.R;

public class AirPlayDeviceItem extends DeviceItemBase {

    public AirPlayDeviceItem(Object device) {
        super(device);
        // The version is read anew on every getVersion call; an absent srcvers parameter gives ""
        // instead of null.
        setVersionProvider(new VersionProvider() {
            @Override
            public String getVersion() {
                if (getDeviceInfo().getParameter("srcvers") != null) {
                    return getDeviceInfo().getParameter("srcvers");
                }
                else {
                    return "";
                }
            }
        });
        // The address is resolved on each getAddress call, not at construction, so the info's IP
        // address must be non-null by then.
        setAddressProvider(new AddressProvider() {
            @Override
            public String getAddress() {
                return getDeviceInfo().getIpAddress().getHostAddress();
            }
        });
    }

    private DeviceInfo getDeviceInfo() {
        return (DeviceInfo) getDevice();
    }

    @Override
    public void select(Context context, DeviceActionListener listener) {
        // A null listener makes select do nothing.
        if (listener != null) {
            listener.accept(getDeviceInfo());
        }
    }

    @Override
    public String getDisplayName() {
        String displayName = getDeviceInfo().getParameter("name");
        // A null or empty name parameter falls back to the info's own name; for example, a name
        // parameter of "" returns getName().
        return displayName == null || displayName.isEmpty() ? getDeviceInfo().getName() : displayName;
    }

    @Override
    public String getDeviceName() {
        return getDeviceInfo().getName();
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_receiver;
    }
}
