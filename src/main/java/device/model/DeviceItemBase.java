/*
 * Holds the wrapped device object and two optional providers that subclasses install in their
 * constructors. Equality and hashing use only the display name, so two items wrapping different
 * objects with equal display names count as the same item.
 */
package device.model;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;

public abstract class DeviceItemBase {

    private Object device;
    private AddressProvider addressProvider;
    private VersionProvider versionProvider;
    public DeviceItemBase(Object device) {
        this.device = device;
    }

    public Object getDevice() {
        return device;
    }

    public abstract void select(Context context, DeviceActionListener listener);

    public interface DeviceActionListener {
        void accept(DeviceInfo deviceInfo);
    }
    public abstract String getDisplayName();
    public abstract String getDeviceName();

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof DeviceItemBase) {
            DeviceItemBase other = (DeviceItemBase) o;
            // An item whose display name is null is unequal to every item, itself included.
            if (other.getDisplayName() != null && other.getDisplayName().equals(getDisplayName())) {
                return true;
            }
        }
        return false;
    }

    public abstract int getIconResId();

    public interface AddressProvider {
        String getAddress();
    }
    public interface VersionProvider {
        String getVersion();
    }

    public String getAddress() {
        // Returns "" rather than null while no provider has been set.
        return addressProvider != null ? addressProvider.getAddress() : "";
    }

    public String getVersion() {
        return versionProvider != null ? versionProvider.getVersion() : "";
    }

    protected void setAddressProvider(AddressProvider addressProvider) {
        this.addressProvider = addressProvider;
    }

    @Override
    public int hashCode() {
        // Needs a non-null display name or throws NullPointerException; equal items always share a
        // non-null name, so their hashes agree.
        return getDisplayName().hashCode();
    }

    /**
     * Each setter replaces any earlier provider; the getters read whichever one is current at call
     * time.
     */
    protected void setVersionProvider(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }
}
