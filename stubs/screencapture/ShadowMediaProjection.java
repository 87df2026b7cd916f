// Stand-in for the phone's screen capture, a host these machines lack (Robolectric shadow of
// MediaProjection): its virtual display is a real display of Robolectric's DisplayManager, which
// reports onResumed once created; stop() reports onStopped to the displays and onStop to the
// projection's callbacks.
package screencapture;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike Android 14 and later, createVirtualDisplay needs no callback registered first; stop()
 * posts onStopped and onStop itself, with no system projection service behind them.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private Context context;
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();
    private final Map<VirtualDisplay.Callback, Handler> displayCallbacks = new LinkedHashMap<>();
    private boolean stopped;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        this.context = context;
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, orMain(handler));
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags,
                callback, handler);
        if (callback != null) {
            Handler target = orMain(handler);
            displayCallbacks.put(callback, target);
            target.post(callback::onResumed);
        }
        return display;
    }

    @Implementation
    protected void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (Map.Entry<VirtualDisplay.Callback, Handler> e : displayCallbacks.entrySet()) {
            e.getValue().post(e.getKey()::onStopped);
        }
        for (Map.Entry<MediaProjection.Callback, Handler> e : callbacks.entrySet()) {
            e.getValue().post(e.getKey()::onStop);
        }
    }

    private static Handler orMain(Handler handler) {
        return handler != null ? handler : new Handler(Looper.getMainLooper());
    }
}
