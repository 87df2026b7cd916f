/*
 * Declares PlayerListener without implementing it, leaving every callback to subclasses.
 */
package player;

public abstract class AbstractPlayerListener implements Player.PlayerListener {

}
