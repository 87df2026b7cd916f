/*
 * Holds one receiver's device info, the activity, and a list of session listeners. Listeners can
 * be added and removed at any time. release() tells each current listener that the session
 * stopped, then drops them all.
 */
package app.display;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A display session with one receiver and the listeners of its events. release() ends it.
 */
public class DisplaySession {
    public interface DisplaySessionListener {
        void onSessionUpdated(DisplaySession session, SessionInfo info, SessionOptions options);

        void onSessionStarted(DisplaySession session);

        void onSessionInfoChanged(DisplaySession session, SessionInfo info);

        void onSessionStopped(DisplaySession session);

        void onSessionError(DisplaySession session, Exception e);
    }

    public static class SessionInfo {
    }

    public static class SessionOptions {
    }

    private final DeviceInfo device;
    private final Activity activity;
    /**
     * A copy-on-write list, so a listener can add or remove listeners while release() iterates
     * without a ConcurrentModificationException; the loop sees the list as it was when iteration
     * began.
     */
    private final List<DisplaySessionListener> listeners = new CopyOnWriteArrayList<>();

    public DisplaySession(DeviceInfo device, Activity activity) {
        this.device = device;
        this.activity = activity;
    }

    public void addListener(DisplaySessionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DisplaySessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * A second call notifies nobody, because the first call cleared the list after notifying.
     */
    public void release() {
        for (DisplaySessionListener listener : listeners) {
            listener.onSessionStopped(this);
        }
        listeners.clear();
    }
}
