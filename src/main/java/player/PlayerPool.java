/*
 * Shares one ProjectorPlayer per version, host and port among callers, counting references so a
 * player is closed only when its last user releases it. getOrCreate builds a VersionTwoPlayer for
 * capability "2" and a plain ProjectorPlayer otherwise, looking it up under the projector's host
 * address and port 2425; each release undoes one getOrCreate. Both maps are static, so the pool is
 * shared across the whole process.
 */
package player;

import com.teltetix.falcon.Falcon;

import java.util.HashMap;
import java.util.Objects;

public abstract class PlayerPool {
    /**
     * Live reference count per pooled player; a player has an entry here exactly while it is in
     * instances.
     */
    private static HashMap<ProjectorPlayer, Integer> refCounts = new HashMap<>();
    private static HashMap<PoolKey, ProjectorPlayer> instances = new HashMap<>();


    public static ProjectorPlayer getOrCreate(String capability, Falcon.ProjectorInfo projectorInfo){
        // The lookup key uses the capability string as its version, while storage uses the
        // player's getVersion(), so reuse happens only when the two match.
        PoolKey key = new PoolKey(capability,projectorInfo.getAddress().getHostAddress(),2425);
        ProjectorPlayer projectorPlayer = instances.get(key);
        if(projectorPlayer == null){
            if(capability !=null){
                if(capability.equals("2")){
                    projectorPlayer = new VersionTwoPlayer(projectorInfo);
                }else{
                    projectorPlayer = new ProjectorPlayer(projectorInfo.getAddress().getHostAddress(),2425);
                }
            }

            // no capability given: fall back to the default player
            if(projectorPlayer == null){
                projectorPlayer = new ProjectorPlayer(projectorInfo.getAddress().getHostAddress(),2425);
            }
            // A new player starts with a count of one.
            instances.put(new PoolKey(projectorPlayer.getVersion(),projectorPlayer.getHost(),projectorPlayer.getPort()),projectorPlayer);
            refCounts.put(projectorPlayer,1);
        }else{

            refCounts.put(projectorPlayer,refCounts.get(projectorPlayer)+1);
        }
        return projectorPlayer;
    }


    /**
     * Decrements the count; at zero the player leaves both maps and is closed. Unknown instances
     * are ignored, so an extra release after closing has no effect.
     */
    public static void release(ProjectorPlayer instance){
        if(refCounts.containsKey(instance)) {
            int count = refCounts.get(instance) - 1;
            if(count==0){
                instances.remove(new PoolKey(instance.getVersion(), instance.getHost(), instance.getPort()));
                instance.close();
                refCounts.remove(instance);
            }else{
                refCounts.put(instance, count);
            }
        }
    }


    /**
     * Compares null-safely, so two keys with null versions or hosts are equal when their other
     * fields match.
     */
    private static class PoolKey {
        private String version;
        private String host;
        private int port;

        PoolKey(String version, String host, int port){
            this.version = version;
            this.host = host;
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PoolKey)) return false;
            PoolKey poolKey = (PoolKey) o;
            return port == poolKey.port &&
                    Objects.equals(host, poolKey.host) &&
                    Objects.equals(version, poolKey.version);
        }

        @Override
        public int hashCode() {
            // Seeds the hash with 13330 + port (15755 for port 2425), then folds in host and
            // version with the multiplier 31, so keys that are equal hash equally.
            int hash = Objects.hashCode(13330 + port);
            hash = 31 * hash + Objects.hashCode(host);
            hash = 31 * hash + Objects.hashCode(version);
            return hash;
        }
    }
}
