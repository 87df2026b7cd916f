// Stand-in for the phone's hardware H.264 encoder, a host these machines lack (Robolectric shadow
// of MediaCodec, in place of Robolectric's own, for the surface-input encoder that screen capture
// uses): once started it turns its input surface into output buffers at the configured frame rate,
// as an encoder does: first the codec config (SPS and PPS), then one Annex-B access unit a frame,
// a key frame every I-frame interval. It cannot read the pixels, so a frame carries its number.
// A buffer the app has not released yet is not reused; with all buffers held, frames are dropped.
package screencapture;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowMediaCodecEncoder {
    private static final byte[] CODEC_CONFIG = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    @RealObject
    private MediaCodec realCodec;
    private MediaCodec.Callback callback;
    private Handler handler;
    private MediaFormat format;
    private final ByteBuffer[] buffers = new ByteBuffer[4];
    private final boolean[] held = new boolean[4];
    private long frames = -1;
    private long intervalMs;
    private long keyFrameEvery;
    private boolean running;
    private final Runnable tick = this::produce;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
    }

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder, int pid, int uid) {
    }

    @Implementation
    protected void setCallback(MediaCodec.Callback callback, Handler handler) {
        this.callback = callback;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.handler = handler != null ? handler : new Handler(looper);
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.format = format;
    }

    @Implementation
    protected Surface createInputSurface() {
        return new Surface();
    }

    @Implementation
    protected void start() {
        float frameRate = format.getNumber(MediaFormat.KEY_FRAME_RATE, 30).floatValue();
        intervalMs = Math.max(1, Math.round(1000 / frameRate));
        keyFrameEvery = Math.max(1, Math.round(frameRate * format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).floatValue()));
        running = true;
        handler.post(tick);
    }

    private void produce() {
        if (!running) {
            return;
        }
        int index = 0;
        while (index < held.length && held[index]) {
            index++;
        }
        if (index < held.length) {
            byte[] unit;
            int flags;
            if (frames < 0) {
                unit = CODEC_CONFIG;
                flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            } else {
                boolean key = frames % keyFrameEvery == 0;
                unit = ByteBuffer.allocate(9).putInt(1).put((byte) (key ? 0x65 : 0x41)).putInt((int) frames).array();
                flags = key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, unit.length, Math.max(0, frames) * intervalMs * 1000, flags);
            frames++;
            buffers[index] = ByteBuffer.wrap(unit);
            held[index] = true;
            callback.onOutputBufferAvailable(realCodec, index, info);
        }
        if (running) {
            handler.postDelayed(tick, intervalMs);
        }
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        return held[index] ? buffers[index] : null;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        held[index] = false;
    }

    @Implementation
    protected void stop() {
        running = false;
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
    }

    @Implementation
    protected void release() {
        stop();
    }

    @Implementation
    protected void finalize() {
    }
}
