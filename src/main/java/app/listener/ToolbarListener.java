package app.listener;

/**
 * A page that sets the host's toolbar when it is shown.
 */
public interface ToolbarListener {
    boolean updateToolbar();
}
