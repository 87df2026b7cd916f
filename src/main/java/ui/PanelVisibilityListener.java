package ui;

/**
 * Told when a panel of the main screen is shown or hidden; the activity implements it.
 */
public interface PanelVisibilityListener {
    void onPanelVisibilityChanged(boolean visible);
}
