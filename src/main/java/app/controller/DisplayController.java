/*
 * Wraps one display session on the current device, built through the SDK builder from the device
 * info held by the singleton manager. The constructor builds the session and at once connects and
 * starts displaying, and sendH264Data and resendLastImage rebuild it on demand when shutdown has
 * left it null. SDK callbacks are passed on to an optional caller-supplied listener and connection
 * manager. The anonymous wrappers read those fields on each event, so a listener can be set or
 * replaced at any time. shutdown releases the session, and restart releases it and then builds a
 * fresh one.
 */
package app.controller;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MiteNorSdk;

public class DisplayController {

    public enum DisplayState {
        INIT, PAUSED, DISPLAY
    }

    private DisplayState state = DisplayState.INIT;
    private boolean displaying;
    private DisplayApi displayApi;
    private DisplayApi.DisplayListener displayListener;
    private ConnectionManager connectionManager;

    public DisplayController() {
        createDisplayApi();

    }

    /**
     * Reads the device info at call time, so a rebuild through restart picks up a device changed
     * since construction. It overwrites displayApi, so callers release first or check for null, as
     * restart and the on-demand paths do.
     */
    private void createDisplayApi() {
        displaying = false;

        displayApi = (DisplayApi) new DisplayApiBuilder(MiteNorSdk.getSharedSdk(),getCurrentDeviceInfo())
                .setDisplayListener(new DisplayApi.DisplayListener() {
                    @Override
                    public void positionDidChange(DisplayApi displayApi, int displayTime, int totalTime) {
                        try {
                            resendLastImage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (displayListener != null) displayListener.positionDidChange(displayApi, displayTime, totalTime);
                    }

                    @Override
                    public void remoteRequestToDisconnect(DisplayApi displayApi) {
                        if (displayListener != null) displayListener.remoteRequestToDisconnect(displayApi);
                    }

                    @Override
                    public void remoteRequestToStartDisplaying(DisplayApi displayApi, int numOfImages, int slideInterval) {
                        if (displayListener != null) {
                            displayListener.remoteRequestToStartDisplaying(displayApi, numOfImages, slideInterval);
                        }

                    }

                    @Override
                    public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
                        if (displayListener != null) displayListener.remoteRequestToStopDisplaying(displayApi);
                    }

                    @Override
                    public void roleDidChange(DisplayApi displayApi, DisplayApi.Role role) {
                        if (displayListener != null) displayListener.roleDidChange(displayApi, role);
                    }
                })
                .setConnectionManager(new ConnectionManager() {
                    // A connection failure reaches the caller only if a connection manager has
                    // been set; otherwise it is dropped.
                    @Override
                    public void onConnectionFailed(Api api, Exception e) {
                        if (connectionManager != null) connectionManager.onConnectionFailed(api, e);
                    }
                })
                .build();
        connectAndStartDisplaying();
    }

    private void releaseDisplayApi() {
        disconnectDisplayApi();
    }

    private DeviceInfo getCurrentDeviceInfo() {
        return MiteNorManager.getInstance().getDeviceInfo();
    }

    /**
     * Issues connect before startDisplaying, and does nothing when no session exists.
     */
    private void connectAndStartDisplaying() {
        if (displayApi != null) {
            displayApi.connect();
            displayApi.startDisplaying();
        }
    }

    /**
     * Nulling the field after stop and disconnect is what makes the next sendH264Data or
     * resendLastImage build and connect a new session.
     */
    private void disconnectDisplayApi() {
        if (displayApi != null) {
            displayApi.stopDisplaying();
            displayApi.disconnect();
            displayApi = null;
        }
    }

    public void shutdown() {
        releaseDisplayApi();
    }

    /**
     * Resends only when the current state is not H264_STREAMING and the previous state is neither
     * H264_STREAMING nor CAPTURE. For example, if the previous state was CAPTURE, nothing is
     * resent whatever the current state is. If no session exists, one is built, which also
     * connects and starts displaying.
     */
    public void resendLastImage() {
        ApiManager.ApiState current = MiteNorManager.getInstance().getStreamController().currentState();
        if (current != ApiManager.ApiState.H264_STREAMING &&
                MiteNorManager.getInstance().getStreamController().previousState() != ApiManager.ApiState.H264_STREAMING &&
                MiteNorManager.getInstance().getStreamController().previousState() != ApiManager.ApiState.CAPTURE) {
            if (displayApi == null) {
                createDisplayApi();
            }
            if (displayApi != null) {
                try {
                    displayApi.resendLastImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Failures while sending are printed and dropped, so the caller gets no sign that a frame was
     * lost.
     */
    public void sendH264Data(byte[] buffer, int width, int height) {
        if (displayApi == null) {
            createDisplayApi();
        }
        if (displayApi != null) {
            try {
                displayApi.sendH264EncodedScreenData(buffer, width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null is accepted; every forwarding wrapper checks for it before calling.
     */
    public void setDisplayListener(DisplayApi.DisplayListener listener) {
        displayListener = listener;
    }

    /**
     * Stops displaying but keeps the session connected, unlike shutdown, which also disconnects
     * and discards it.
     */
    public void stopDisplaying() {
        if (displayApi != null) {
            displayApi.stopDisplaying();
            displaying = false;
        }
    }

    /**
     * Building again after release reconnects to whatever device the manager now holds.
     */
    public void restart() {
        releaseDisplayApi();
        createDisplayApi();
    }
}
