/*
 * Robolectric test that ImageSender turns a Bitmap into an image stream for a DisplayApiImpl. It
 * overrides sendJpegEncodedScreenData to capture the stream and then decodes the stream back into
 * a bitmap.
 */
package com.teltetix.androidkit.mitenor.helper;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import mitenor.display.DisplayApiImpl;

@RunWith(RobolectricTestRunner.class)
public class ImageSenderTest {
    @Test
    public void bitmapReachesDisplayApiAsJpeg() throws Exception {
        // A capacity of one matches the single frame the test sends.
        ArrayBlockingQueue<InputStream> sent = new ArrayBlockingQueue<>(1);
        ImageSender sender = new ImageSender(new DisplayApiImpl(null) {
            @Override
            public void sendJpegEncodedScreenData(InputStream image, long timestamp) {
                sent.add(image);
            }
        }, null);
        sender.sendImage(Bitmap.createBitmap(12, 6, Bitmap.Config.ARGB_8888));

        // poll waits up to 5 s because the stream may be handed over on another thread. Decoding
        // the stream and finding 12 by 6 shows that the size survived encoding.
        Bitmap received = BitmapFactory.decodeStream(sent.poll(5, TimeUnit.SECONDS));
        sender.stop();
        assertEquals(12, received.getWidth());
        assertEquals(6, received.getHeight());
    }
}
