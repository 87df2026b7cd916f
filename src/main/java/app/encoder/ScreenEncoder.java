/*
 * Startup runs in two phases: the constructor posts start to a handler, and start later builds the
 * projection, encoder and virtual display on that handler's looper. Every projection, codec and
 * display callback is delivered on that same handler, so the fields are read and written from one
 * thread. The released flag is shared by start and release and makes both one-shot. Once release
 * has run, a pending start does nothing, and a later release returns at once.
 */
package app.encoder;

import app.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Captures the screen into H.264. The consent extras of the start intent give a MediaProjection,
 * which mirrors the screen into a virtual display named "ScreenCapture" of the given size; the
 * display draws into the input surface of an encoder configured with the provider's format, and
 * each encoded buffer is handed to the FrameCallback as a fresh array (offset 0, the whole size).
 * There is no start(): the encoder starts itself on the creating thread's looper once the caller
 * has set its callbacks, and release() stops it.
 */
public class ScreenEncoder {
    private static final String TAG = "ScreenEncoder";
    public static final String DISPLAY_NAME = "ScreenCapture";

    private final Context context;
    private final Intent intent;
    private final int width;
    private final int height;
    private final FormatProvider formatProvider;
    private final Handler handler;
    /**
     * Kept as a field so release() can remove it from the handler if the encoder is released
     * before the posted start has run.
     */
    private final Runnable starter = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };

    private MediaCodec.Callback mediaCodecCallback;
    private FrameCallback frameCallback;
    private DisplayManager.DisplayListener displayListener;
    private VirtualDisplay.Callback virtualDisplayCallback;

    private MediaProjection projection;
    private MediaCodec codec;
    private VirtualDisplay virtualDisplay;
    /**
     * Set only by release(). start() checks it, so a release that comes before the posted start
     * leaves nothing created.
     */
    private boolean released;

    public ScreenEncoder(Context context, Intent intent, int width, int height, FormatProvider formatProvider) {
        this.context = context;
        this.intent = intent;
        this.width = width;
        this.height = height;
        this.formatProvider = formatProvider;
        Looper looper = Looper.myLooper();
        // Looper.myLooper() is null on a thread without a looper, such as a plain worker thread;
        // then start and every callback run on the main looper.
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // Posted rather than called directly, so setters called right after construction on the
        // same looper thread are in place before start reads displayListener and
        // virtualDisplayCallback.
        handler.post(starter);
    }

    public void setMediaCodecCallback(MediaCodec.Callback callback) {
        this.mediaCodecCallback = callback;
    }

    public void setFrameCallback(FrameCallback callback) {
        this.frameCallback = callback;
    }

    public void setDisplayListener(DisplayManager.DisplayListener listener) {
        this.displayListener = listener;
    }

    public void setVirtualDisplayCallback(VirtualDisplay.Callback callback) {
        this.virtualDisplayCallback = callback;
    }

    private void start() {
        if (released) return;
        // With the extra missing, the result code defaults to RESULT_CANCELED; the null check on
        // the projection below covers that case.
        int resultCode = intent.getIntExtra("actions.service.result.code.key", Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra("actions.service.result.intent.key");
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, data);
        if (projection == null) {
            Logger.logError(TAG, "no media projection for result " + resultCode);
            return;
        }
        // The projection can be stopped by the system (or the user) at any time.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                release();
            }
        }, handler);
        try {
            MediaFormat format = formatProvider.getFormat();
            // The encoder type comes from the provider's format, so the provider decides the
            // codec, for example video/avc for H.264.
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            // The callback is set before configure, as MediaCodec needs for asynchronous mode, and
            // its events are delivered on the handler's looper.
            codec.setCallback(new CodecCallback(), handler);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure and before start; frames reach the
            // encoder through it, so no input buffers are queued by hand.
            Surface surface = codec.createInputSurface();
            codec.start();
            if (displayListener != null) {
                getDisplayManager().registerDisplayListener(displayListener, handler);
            }
            // Density comes from the phone's own display metrics, while the width and height come
            // from the constructor.
            int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
            virtualDisplay = projection.createVirtualDisplay(DISPLAY_NAME, width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, virtualDisplayCallback, handler);
        } catch (IOException | RuntimeException e) {
            Logger.logErrorWithThrowable(TAG, "cannot start the encoder", e);
            release();
        }
    }

    private DisplayManager getDisplayManager() {
        return (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    /**
     * Stops the projection first (the virtual display then reports onStopped), then releases the
     * display and the encoder. A second call does nothing.
     */
    public void release() {
        if (released) return;
        released = true;
        // Drops the pending start if release comes first, so a release right after construction
        // creates nothing.
        handler.removeCallbacks(starter);
        if (projection != null) {
            projection.stop();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (codec != null) {
            // The field is cleared before stop, so output callbacks still queued on the handler
            // see mediaCodec != codec and return without touching the released codec.
            MediaCodec c = codec;
            codec = null;
            try {
                c.stop();
            } catch (IllegalStateException e) {
                Logger.logWarning(TAG, "encoder already stopped");
            }
            c.release();
        }
        if (displayListener != null) {
            getDisplayManager().unregisterDisplayListener(displayListener);
        }
    }

    /** Copies each encoded buffer out, hands it on and gives the buffer back to the encoder. */
    private class CodecCallback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            if (mediaCodecCallback != null) mediaCodecCallback.onInputBufferAvailable(mediaCodec, index);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
            // Skips buffers from a codec that is no longer the current one; after release() the
            // field is null, so every late callback returns here.
            if (mediaCodec != codec) return;
            // duplicate shares the bytes but has its own position and limit, so narrowing it does
            // not change the codec's buffer.
            ByteBuffer buffer = mediaCodec.getOutputBuffer(index).duplicate();
            // The limit is set before the position: for offset 10 and size 100 the window becomes
            // 10 to 110, whereas setting position first could exceed the old limit and throw.
            buffer.limit(info.offset + info.size);
            buffer.position(info.offset);
            // The copy is taken before the buffer goes back to the encoder, because after
            // releaseOutputBuffer its contents can be overwritten.
            byte[] frame = new byte[info.size];
            buffer.get(frame);
            // The raw callback only sees buffers larger than four bytes, while the frame callback
            // sees any non-empty buffer. A zero-size buffer reaches neither.
            if (mediaCodecCallback != null && info.size > 4) {
                mediaCodecCallback.onOutputBufferAvailable(mediaCodec, index, info);
            }
            if (frameCallback != null && info.size > 0) {
                frameCallback.onFrame(frame, 0, frame.length);
            }
            // Checked again because a callback above may have called release(), which already
            // released the codec.
            if (mediaCodec == codec) {
                mediaCodec.releaseOutputBuffer(index, false);
            }
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            if (mediaCodecCallback != null) mediaCodecCallback.onError(mediaCodec, e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat format) {
            if (mediaCodecCallback != null) mediaCodecCallback.onOutputFormatChanged(mediaCodec, format);
        }
    }

    public interface FormatProvider {
        MediaFormat getFormat();
    }

    public interface FrameCallback {
        void onFrame(byte[] data, int offset, int size);
    }
}
