/*
 * Receives device items as a discovery source reports them appearing or disappearing.
 */
package device.discovery;

import device.model.DeviceItemBase;

public interface DeviceCallback {
    void deviceRemoved(DeviceItemBase deviceItem);
    void deviceAdded(DeviceItemBase deviceItem);
}
