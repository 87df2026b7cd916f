package player;

import com.teltetix.falcon.Falcon;

/**
 * The player of a projector that speaks version "2", on the same port as the plain kind.
 */
public class VersionTwoPlayer extends ProjectorPlayer {

    public VersionTwoPlayer(Falcon.ProjectorInfo projectorInfo) {
        super(projectorInfo.getAddress().getHostAddress(), 2425);
    }

    @Override
    public String getVersion() {
        return "2";
    }
}
