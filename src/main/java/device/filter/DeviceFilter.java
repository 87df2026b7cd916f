/*
 * Inverts a subclass's isAllowed answer so callers can ask, given an Android Context, whether a
 * device item is excluded.
 */
package device.filter;

import android.content.Context;

import device.model.DeviceItemBase;

public abstract class DeviceFilter {
    public boolean isExcluded(Context context, DeviceItemBase deviceItemBase) {
        return !this.isAllowed(context, deviceItemBase);
    }

    protected abstract boolean isAllowed(Context context, DeviceItemBase deviceItemBase);
}
