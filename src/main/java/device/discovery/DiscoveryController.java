/*
 * Lets a caller attach a DeviceCallback and start or stop a discovery source.
 */
package device.discovery;

public interface DiscoveryController {
    void setListener(DeviceCallback listener);
    void start();
    void stop();
}
