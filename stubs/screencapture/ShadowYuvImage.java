// Stand-in for the phone's JPEG compressor of YuvImage, a host these machines lack (Robolectric
// 4.18.1 has none, and YuvImage.compressToJpeg writes nothing): it converts the NV21 frame's
// rectangle to RGB and writes it as JPEG with the JDK's ImageIO.
package screencapture;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect r, int quality, OutputStream out) throws IOException {
        byte[] yuv = real.getYuvData();
        int width = real.getWidth(), frame = width * real.getHeight();
        BufferedImage image = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < r.height(); y++) {
            for (int x = 0; x < r.width(); x++) {
                int row = r.top + y, col = r.left + x, uv = frame + (row / 2) * width + (col & ~1);
                float l = yuv[row * width + col] & 0xff, v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                image.setRGB(x, y, clamp(l + 1.402f * v) << 16 | clamp(l - 0.344f * u - 0.714f * v) << 8 | clamp(l + 1.772f * u));
            }
        }
        return ImageIO.write(image, "jpg", out);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
