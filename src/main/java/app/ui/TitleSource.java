package app.ui;

/**
 * A page that sets the host's toolbar title when it is shown.
 */
public interface TitleSource {
    boolean clearTitle();
}
