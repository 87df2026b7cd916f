package panel;

/**
 * Implemented by a view that asks for the control panel to be hidden while it shows.
 */
public interface PanelVisibilityListener {
    boolean shouldHidePanel();
}
