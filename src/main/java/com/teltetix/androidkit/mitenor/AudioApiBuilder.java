/*
 * Asks the builder's device for its AudioApi; the base DeviceInfo returns null, meaning not
 * offered.
 */
package com.teltetix.androidkit.mitenor;

public class AudioApiBuilder extends ApiBuilder {
    public AudioApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    @Override
    public AudioApi build() {
        return getDevice().createAudioApi(this);
    }
}
