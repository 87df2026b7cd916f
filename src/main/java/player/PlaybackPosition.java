/*
 * Reports a playback position and total duration as integers.
 */
package player;

public interface PlaybackPosition {
    int getPosition();
    int getDuration();
}
