/*
 * Stand-in for the phone's camera, which these machines lack: it makes a frame that shows a QR
 * code (zxing encodes the text) and hands it to a BarcodeView's own decoder, as the view's
 * decoder thread does with each preview frame; a decoded code goes to the view's result handler.
 */
package standin;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.R;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class CameraFrame {
    private static final int SIZE = 240;

    /**
     * True when the view's decoder read the code in the frame.
     */
    public static boolean show(BarcodeView view, String text) throws WriterException, ReflectiveOperationException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        // A grey-scale (NV21) frame: the luminance plane, then the colour plane.
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                frame[y * SIZE + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        for (int i = SIZE * SIZE; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        SourceData sourceData = new SourceData(frame, SIZE, SIZE, ImageFormat.NV21, 0);
        sourceData.setCropRect(new Rect(0, 0, SIZE, SIZE));
        Result result = view.getDecoderFactory().createDecoder(new HashMap<>()).decode(sourceData.createSource());
        if (result == null) {
            return false;
        }
        Field field = BarcodeView.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        Handler resultHandler = (Handler) field.get(view);
        Message.obtain(resultHandler, R.id.zxing_decode_succeeded, new BarcodeResult(result, sourceData)).sendToTarget();
        return true;
    }
}
