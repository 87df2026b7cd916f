/*
 * Implements DisplayApi on top of BaseApi. The constructor and every start, stop, resend and send
 * method have empty bodies, so calls return at once and send nothing.
 */
package mitenor.display;

import android.graphics.YuvImage;

import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;

import java.io.InputStream;

public class DisplayApiImpl extends BaseApi implements DisplayApi {
    /**
     * The builder argument is neither stored nor read.
     */
    public DisplayApiImpl(DisplayApiBuilder displayApiBuilder) {

    }

    @Override
    public void startDisplaying() {

    }

    @Override
    public void stopDisplaying() {

    }

    @Override
    public void resendLastImage() {

    }

    @Override
    public void sendJpegEncodedScreenData(InputStream image, long timestamp) {

    }

    @Override
    public void sendH264EncodedScreenData(byte[] data, int width, int height) {

    }

    @Override
    public void sendYuvScreenData(YuvImage yuvSnapshot, int timestamp) {

    }
}
