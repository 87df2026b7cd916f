package device.filter;

import android.content.Context;

import device.model.DeviceItemBase;

public abstract class DeviceFilter {
    /**
     * Exclusion is exactly the inverse of isAllowed, which subclasses define.
     */
    public boolean isExcluded(Context context, DeviceItemBase deviceItemBase) {
        boolean isAllowed = this.isAllowed(context, deviceItemBase);
        return !isAllowed;
    }

    protected abstract boolean isAllowed(Context context, DeviceItemBase deviceItemBase);
}
