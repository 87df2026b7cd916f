package ui;

/**
 * Told when one of the main screen's panels (playback, firmware update) is shown or hidden.
 */
public interface PanelVisibilityListener {
    void onPanelVisibilityChanged(boolean visible);
}
