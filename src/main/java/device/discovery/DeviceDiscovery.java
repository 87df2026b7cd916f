/*
 * Connects the shared MiteNorSdk device finder to a DeviceCallback. The constructor fetches the
 * finder and registers this object on it. start and stop forward to the finder's search and stop.
 * Each added or removed DeviceInfo is wrapped in a new AirPlayDeviceItem and handed to the
 * callback.
 */
package device.discovery;

import com.teltetix.androidkit.mitenor.DeviceFinder;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MiteNorSdk;

import device.model.AirPlayDeviceItem;

public class DeviceDiscovery implements DiscoveryController, DeviceFinder.Listener {
    private DeviceFinder finder;
    private DeviceCallback listener;
    public DeviceDiscovery() {
        finder = MiteNorSdk.getSharedSdk().getDeviceFinder();
        finder.addListener(this);
    }
    @Override
    public void setListener(DeviceCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onDeviceAdded(DeviceFinder finder, DeviceInfo deviceInfo) {
        AirPlayDeviceItem item = new AirPlayDeviceItem(deviceInfo);
        // The callback is used without a null check, so setListener must run before the finder
        // reports any device.
        listener.deviceAdded(item);
    }

    @Override
    public void onDeviceRemoved(DeviceFinder finder, DeviceInfo deviceInfo) {
        // A fresh item is built for removal; it matches the earlier added item only because
        // DeviceItemBase.equals compares display names.
        AirPlayDeviceItem item = new AirPlayDeviceItem(deviceInfo);
        listener.deviceRemoved(item);
    }

    @Override
    public void start() {
        if (finder != null) {
            finder.search();
        }
    }

    @Override
    public void stop() {
        if (finder != null) {
            finder.stop();
        }
    }
}
