// Stand-in for the casting SDK's link to a DLNA renderer (no renderer and no DLNA control code
// here): it only keeps whether the link is open, so DlnaApi's shared connections can run.
package dlna;

import com.teltetix.androidkit.mitenor.imp.dlna.DlnaDeviceInfo;

public class DlnaDeviceConnection {
    private final DlnaDeviceInfo device;
    private boolean connected;

    public DlnaDeviceConnection(DlnaDeviceInfo device) {
        this.device = device;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }
}
