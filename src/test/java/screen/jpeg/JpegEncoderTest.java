/*
 * Checks that JpegEncoder turns a uniform mid-gray NV21 frame into a JPEG stream that decodes back
 * to the same size and gray level.
 */
package screen.jpeg;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JpegEncoderTest {

    @Test
    public void yuvImageBecomesDecodableJpeg() {
        // NV21 holds width*height luma bytes plus half as many interleaved chroma bytes: 128 + 64
        // = 192.
        byte[] nv21 = new byte[16 * 8 * 3 / 2];
        // With 128 in every byte, luma is mid-gray and chroma is neutral, so each channel should
        // decode near 128.
        Arrays.fill(nv21, (byte) 128);
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, 16, 8, null);

        Bitmap decoded = BitmapFactory.decodeStream(JpegEncoder.getInstance().encodeJpeg(yuv, 90));

        assertEquals(16, decoded.getWidth());
        assertEquals(8, decoded.getHeight());
        // The delta of 2 allows for JPEG's lossy rounding.
        assertEquals(128, Color.green(decoded.getPixel(3, 3)), 2);
    }
}
