package app.listener;

/**
 * Implemented by the main screen: the Game page's connect button with a receiver connected.
 */
public interface GameCallback {
    void startGameConnection();
}
