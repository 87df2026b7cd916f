/*
 * Plain test of SupportedDeviceFilter's rule for which discovered devices pass. Each case builds a
 * DNS-SD ServiceInfo with the given TXT values, wraps the device in an AirPlayDeviceItem, and asks
 * isExcluded.
 */
package device.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

import device.model.AirPlayDeviceItem;

public class SupportedDeviceFilterTest {
    /**
     * TXT values come as key, value pairs, so an odd count would read past the end of the array.
     */
    private static ServiceInfo service(String type, String... txt) {
        Map<String, String> properties = new HashMap<>();
        for (int i = 0; i < txt.length; i += 2) {
            properties.put(txt[i], txt[i + 1]);
        }
        // The service is named Rx, on port 7000, with weight and priority 0.
        return ServiceInfo.create(type, "Rx", 7000, 0, 0, properties);
    }

    private static boolean allowed(DeviceInfo device) {
        return !new SupportedDeviceFilter().isExcluded(null, new AirPlayDeviceItem(device));
    }

    private static PigeonDeviceInfo pigeon(String... txt) {
        return new PigeonDeviceInfo(service(PigeonDeviceInfo.SERVICE_TYPE, txt));
    }

    @Test
    public void onlyRemoteControlledReceiversOfTheFamilyPass() {
        // Passing needs remotecontrol 1 together with either family mirascreen or family mitenor
        // with type ezcastic. A device of the AirPlay service type fails even with family
        // mirascreen.
        assertTrue(allowed(pigeon("remotecontrol", "1", "family", "mirascreen")));
        assertTrue(allowed(pigeon("remotecontrol", "1", "family", "mitenor", "type", "ezcastic")));

        assertFalse(allowed(pigeon("remotecontrol", "0", "family", "mirascreen")));
        assertFalse(allowed(pigeon("remotecontrol", "1", "family", "mitenor", "type", "standin")));
        assertFalse(allowed(pigeon("remotecontrol", "1", "family", "other")));
        assertFalse(allowed(pigeon("remotecontrol", "1", "type", "ezcastic")));
        assertFalse(allowed(new AirPlayDeviceInfo(service(AirPlayDeviceInfo.SERVICE_TYPE, "family", "mirascreen"))));
    }
}
