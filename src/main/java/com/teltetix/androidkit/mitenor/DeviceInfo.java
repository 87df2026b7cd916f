package com.teltetix.androidkit.mitenor;

import android.os.Parcelable;

import java.net.InetAddress;

/**
 * A receiver: who it is, where it is, what it can do, and the Api implementations it offers
 * (the create* factories, which the builders call; null means "not offered").
 */
public abstract class DeviceInfo implements Parcelable {

    public abstract InetAddress getIpAddress();

    public abstract String getName();

    public abstract String getVendor();

    /** A property the receiver announced (name, deviceid, srcvers, family, type, webroot...), or null. */
    public abstract String getParameter(String key);

    public boolean supportsDisplay() {
        return false;
    }

    public boolean supportsRemoteControl() {
        return false;
    }

    public boolean supportsSplitScreen() {
        return false;
    }

    public boolean supportsHttpStreaming() {
        return false;
    }

    public boolean supportH264Streaming() {
        return false;
    }

    public boolean supportImageToH264() {
        return false;
    }

    public boolean supportMediaFileExtension(String extension) {
        return false;
    }

    public boolean supportAACELD() {
        return false;
    }

    public boolean supportAd() {
        return false;
    }

    public boolean supportAVSplit() {
        return false;
    }

    public String getCapability() {
        return null;
    }

    public void setCapability(String capability) {
    }

    protected AudioApi createAudioApi(AudioApiBuilder builder) {
        return null;
    }

    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return null;
    }

    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        return null;
    }

    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return null;
    }

    protected MessageApi createMessageApi(MessageApiBuilder builder) {
        return null;
    }
}
