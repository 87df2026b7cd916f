package app.controller;

/**
 * The host activity of the web pages: it casts the playlist (JSON) a page hands over.
 */
public interface DeviceListListener {
    void handleMedia(String json);
}
