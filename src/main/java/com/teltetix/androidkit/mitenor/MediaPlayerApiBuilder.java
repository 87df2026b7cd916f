/*
 * Carries the MediaPlayerStateListener to the device: build() hands this builder to
 * createMediaPlayerApi, so set the listener before build(); null from build() means not offered.
 */
package com.teltetix.androidkit.mitenor;

public class MediaPlayerApiBuilder extends ApiBuilder {
    private MediaPlayerApi.MediaPlayerStateListener stateListener;

    public MediaPlayerApiBuilder(MiteNorSdk sdk, DeviceInfo device) {
        super(sdk, device);
    }

    /**
     * Returns this so calls chain; a later call replaces the listener.
     */
    public MediaPlayerApiBuilder setMediaPlayerStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        this.stateListener = listener;
        return this;
    }

    public MediaPlayerApi.MediaPlayerStateListener getMediaPlayerStateListener() {
        return stateListener;
    }

    @Override
    public MediaPlayerApi build() {
        return getDevice().createMediaPlayerApi(this);
    }
}
