/*
 * Carries the DisplayListener to the device: build() passes this builder to createDisplayApi, so
 * set the listener before building.
 */
package com.teltetix.androidkit.mitenor;

public class DisplayApiBuilder extends ApiBuilder {
    private DisplayApi.DisplayListener displayListener;

    public DisplayApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    /**
     * Returns this so calls chain; a later call replaces the listener.
     */
    public DisplayApiBuilder setDisplayListener(DisplayApi.DisplayListener listener) {
        this.displayListener = listener;
        return this;
    }

    public DisplayApi.DisplayListener getDisplayListener() {
        return displayListener;
    }

    @Override
    public DisplayApi build() {
        return getDevice().createDisplayApi(this);
    }
}
