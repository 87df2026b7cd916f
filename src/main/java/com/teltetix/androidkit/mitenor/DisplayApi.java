package com.teltetix.androidkit.mitenor;

import android.graphics.YuvImage;

import java.io.InputStream;

/**
 * Shows this phone's screen on a receiver. Receiver events come to the DisplayListener given to
 * the builder, on the main thread.
 */
public interface DisplayApi extends Api {
    void startDisplaying();

    void stopDisplaying();

    void resendLastImage();

    void sendJpegEncodedScreenData(InputStream image, long timestamp);

    void sendH264EncodedScreenData(byte[] data, int width, int height);

    void sendYuvScreenData(YuvImage yuvImage, int timestamp);

    enum Role {
        HOST, GUEST
    }

    interface DisplayListener {
        void positionDidChange(DisplayApi api, int position, int duration);

        void remoteRequestToDisconnect(DisplayApi api);

        void remoteRequestToStartDisplaying(DisplayApi api, int numOfImages, int slideInterval);

        void remoteRequestToStopDisplaying(DisplayApi api);

        void roleDidChange(DisplayApi api, Role role);
    }
}
