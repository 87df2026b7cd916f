package app.routing.action;

/**
 * What an app URL asks for; performing it runs the page's callback body.
 */
public class UrlAction {
    public interface Callback {
        boolean execute();
    }

    public boolean perform(Callback callback) {
        return callback.execute();
    }
}
