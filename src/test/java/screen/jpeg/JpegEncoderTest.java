package screen.jpeg;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegEncoderTest.ShadowYuvImage.class)
public class JpegEncoderTest {

    /** Robolectric has no JPEG compressor for YuvImage: this does the phone's part (luma only). */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        @RealObject
        YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) throws IOException {
            BufferedImage image = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < r.height(); y++)
                for (int x = 0; x < r.width(); x++)
                    image.getRaster().setSample(x, y, 0, real.getYuvData()[(r.top + y) * real.getWidth() + r.left + x] & 0xff);
            return ImageIO.write(image, "jpg", out);
        }
    }

    @Test
    public void yuvImageBecomesDecodableJpeg() {
        byte[] nv21 = new byte[16 * 8 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, 16, 8, null);

        Bitmap decoded = BitmapFactory.decodeStream(JpegEncoder.getInstance().encodeJpeg(yuv, 90));

        assertEquals(16, decoded.getWidth());
        assertEquals(8, decoded.getHeight());
        assertEquals(128, Color.green(decoded.getPixel(3, 3)), 2);
    }
}
