/*
 * Compresses a whole YuvImage frame to JPEG through one shared instance. It reuses a single Rect
 * and a lazily created output buffer with 1 MiB initial capacity. encodeJpeg is synchronized
 * because both are shared between calls.
 */
package screen.jpeg;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class JpegEncoder {
    Rect bounds = new Rect();
    private static JpegEncoder instance = new JpegEncoder();
    private ByteArrayOutputStream buffer;

    private ByteArrayOutputStream ensureBuffer() {
        if (buffer == null) {
            buffer = new ByteArrayOutputStream(1024 * 1024);
        }
        return buffer;
    }

    public static JpegEncoder getInstance() {
        return instance;
    }

    public synchronized InputStream encodeJpeg(YuvImage yuvSnapshot, int quality) {
        ByteArrayOutputStream out = ensureBuffer();
        // reset discards the previous frame's bytes but keeps the grown capacity for reuse.
        out.reset();
        bounds.set(0, 0, yuvSnapshot.getWidth(), yuvSnapshot.getHeight());
        yuvSnapshot.compressToJpeg(bounds, quality, out);

        // toByteArray returns a copy, so the returned stream stays valid after later calls reuse
        // the buffer.
        return new ByteArrayInputStream(out.toByteArray(), 0, out.size());
    }
}
