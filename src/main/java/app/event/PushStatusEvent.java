package app.event;

/**
 * Posted when the push settings change (the stage site, and with it the push token's owner).
 */
public class PushStatusEvent {
    private final boolean enabled;

    public PushStatusEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
