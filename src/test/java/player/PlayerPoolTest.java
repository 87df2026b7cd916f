/*
 * Test of PlayerPool's reference counting for one projector key. getOrCreate with the same key and
 * projector returns one shared player until that player has been released as often as it was
 * taken.
 */
package player;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.teltetix.falcon.Falcon;

import org.junit.Test;

import java.net.InetAddress;

public class PlayerPoolTest {
    @Test
    public void oneProjectorSharesOnePlayerUntilBothRelease() {
        Falcon.ProjectorInfo projector = new Falcon.ProjectorInfo(InetAddress.getLoopbackAddress());
        ProjectorPlayer first = PlayerPool.getOrCreate("2", projector);
        ProjectorPlayer second = PlayerPool.getOrCreate("2", projector);
        assertSame(first, second);

        // Trace: two gets make a count of 2, a release leaves 1, and a third get makes 2 again.
        // Two more releases bring the count to 0, so the last get creates a new player.
        PlayerPool.release(first);
        assertSame(first, PlayerPool.getOrCreate("2", projector));
        PlayerPool.release(first);
        PlayerPool.release(second);

        assertNotSame(first, PlayerPool.getOrCreate("2", projector));
    }
}
