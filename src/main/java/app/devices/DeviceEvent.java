package app.devices;

/**
 * Event about the game connection's device. Nothing posts it yet.
 */
public class DeviceEvent {
}
