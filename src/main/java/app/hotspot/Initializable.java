/*
 * Lets callers ask whether an object is ready and trigger its initialisation.
 */
package app.hotspot;

public interface Initializable {
    boolean isReady();

    void init();
}
