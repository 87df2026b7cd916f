package app.host;

/**
 * A screen that sets the host's title when it comes to the top.
 */
public interface TitleProvider {
    void updateTitle();
}
