package app.listener;

/**
 * A page or dialog that handles the back key itself; true when it consumed it.
 */
public interface BackPressListener {
    boolean onBackPressed();
}
