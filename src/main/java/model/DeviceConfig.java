package model;

/**
 * The receiver's vendor information as fetched after a scan; nothing reads its fields.
 */
public class DeviceConfig {
}
