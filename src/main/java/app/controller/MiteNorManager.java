/*
 * Process-wide singleton that holds the selected device info, which starts as a demo device, and a
 * stream controller created on first use. setDeviceInfo stores a device and notifies the stream
 * controller's device listeners. applyDeviceInfo only asks the controller to connect to a device
 * and does not store it. The manager also passes media-player state events on to a listener field.
 */
package app.controller;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.lorsato.miraapp.demo.DemoDeviceInfo;

public class MiteNorManager implements MediaPlayerApi.MediaPlayerStateListener {
    private static MiteNorManager instance = null;

    private DisplayApi displayApi = null;
    private ApiManager streamController;
    private Activity activity = null;
    private DeviceInfo deviceInfo = DemoDeviceInfo.createDemo();
    private boolean connected = false;
    private MediaPlayerApi.MediaPlayerStateListener listener;

    private MiteNorManager() {
    }

    /**
     * Created on the first call and reused on every later call.
     */
    public static MiteNorManager getInstance() {
        if (instance == null) {
            instance = new MiteNorManager();
        }
        return instance;
    }
    /**
     * stopStreaming reads the field directly, so it does nothing until some caller has created the
     * controller through this getter.
     */
    public ApiManager getStreamController() {
        if (streamController == null) {
            streamController = new ApiManager();
        }
        return streamController;
    }

    public Activity getActivity() {
        return activity;
    }


    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * True only when the stored device is the subtype that exposes supportsPlaylist and that call
     * returns true; any other device type gives false.
     */
    public boolean isPigeonDevice() {
        DeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo instanceof PigeonDeviceInfo){
            return ((PigeonDeviceInfo) deviceInfo).supportsPlaylist();
        }
        return false;
    }

    public void stopStreaming() {
        if (streamController != null) {
            streamController.disconnectAuthorization();
        }
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        getStreamController().notifyDeviceListeners(this.deviceInfo);
    }

    /**
     * The stored deviceInfo is left unchanged, so getDeviceInfo and the display session's next
     * build still see the old device unless setDeviceInfo is also called.
     */
    public void applyDeviceInfo(DeviceInfo deviceInfo) {
        getStreamController().connectDevice(deviceInfo);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayer, int errorCode, String errorMessage) {
        listener.mediaPlayerDidFailed(mediaPlayer, errorCode, errorMessage);
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi mediaPlayer) {
        listener.mediaPlayerDidStart(mediaPlayer);
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayer, MediaPlayerApi.Cause why) {
        listener.mediaPlayerDidStop(mediaPlayer, why);
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayer, long duration) {
        listener.mediaPlayerDurationIsReady(mediaPlayer, duration);
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayer, long time) {
        listener.mediaPlayerTimeDidChange(mediaPlayer, time);
    }
}
