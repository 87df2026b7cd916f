/*
 * isAllowed runs its checks in a fixed order, and the first decisive one wins. It first rejects
 * one specific AirPlay model. Next it rejects AndroidRx receivers whose name contains an
 * identifier read through DeviceIdentifier. Last it accepts Pigeon info only after the
 * remote-control and family checks pass. Any item that is not an AirPlayDeviceItem, or that
 * reaches the end of the checks, gets false.
 */
package device.filter;

import android.content.Context;

import app.util.DeviceIdentifier;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

import device.model.AirPlayDeviceItem;
import device.model.DeviceItemBase;

/**
 * Allows only AirPlay items whose info is a Pigeon device with remote control in the MiteNor
 * family; everything else is excluded.
 */
public class SupportedDeviceFilter extends DeviceFilter {
    /**
     * True only for AirPlayDeviceInfo whose rmodel parameter matches the model string character
     * for character; a missing parameter gives false.
     */
    private boolean isEzAirDevice(DeviceInfo deviceInfo) {
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            AirPlayDeviceInfo airPlayDeviceInfo = (AirPlayDeviceInfo) deviceInfo;
            String rmodel = airPlayDeviceInfo.getParameter("rmodel");
            if (rmodel != null && rmodel.contentEquals("EZAir1,1")) {
                return true;
            }
        }
        return false;
    }

    private boolean isMiteNorFamily(DeviceInfo deviceInfo) {
        String family = deviceInfo.getParameter("family");
        // mirascreen alone qualifies; mitenor also needs type ezcastic.
        if ("mirascreen".equals(family)) {
            return true;
        }

        String type = deviceInfo.getParameter("type");
        // The constant-first equals on family keeps a null family from throwing, while type gets
        // an explicit null check; for example, family "mitenor" with a null type returns false.
        return type != null && type.equals("ezcastic") && "mitenor".equals(family);
    }

    @Override
    protected boolean isAllowed(Context context, DeviceItemBase deviceItemBase) {
        if (deviceItemBase instanceof AirPlayDeviceItem) {
            AirPlayDeviceItem airPlayDeviceItem = (AirPlayDeviceItem) deviceItemBase;
            // The cast assumes the item wraps a DeviceInfo; any other wrapped object throws
            // ClassCastException here.
            DeviceInfo deviceInfo = (DeviceInfo) airPlayDeviceItem.getDevice();
            if (isEzAirDevice(deviceInfo)) {
                return false;
            }

            if (deviceInfo instanceof AndroidRxInfo) {
                // This check runs before the Pigeon check, so a matching AndroidRx receiver is
                // rejected whatever its other properties.
                String uuid = DeviceIdentifier.getString(context, "com.teltetix.iezvu.schema.schema_uuid");
                if (deviceInfo.getName().contains(uuid)) {
                    return false;
                }
            }

            // Only Pigeon info can ever be allowed. Pigeon info that supports remote control but
            // fails the family test, or any info of another type, falls through to false.
            if (deviceInfo instanceof PigeonDeviceInfo) {
                if (!deviceInfo.supportsRemoteControl()) {
                    return false;
                }
                if (isMiteNorFamily(deviceInfo)) {
                    return true;
                }
            }
        }
        return false;
    }
}
