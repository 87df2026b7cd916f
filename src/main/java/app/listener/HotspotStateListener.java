package app.listener;

/**
 * Told when the state of the phone's hotspot changes.
 */
public interface HotspotStateListener {
    void onStateChanged(Boolean state);
}
