/*
 * Describes a receiver that speaks the SDK's own wire protocol, found over Bonjour or restored
 * from a Parcel. Its feature checks either read TXT properties or are fixed to true. Each
 * create*Api method returns a wire-protocol Api over the builder it is given, so an Api builder's
 * build() ends up here. The capability string is a plain field that is set and read through the
 * overrides.
 */
package com.teltetix.androidkit.mitenor.imp.ezdisplay;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.androidkit.mitenor.MessageApi;
import com.teltetix.androidkit.mitenor.MessageApiBuilder;
import com.teltetix.androidkit.mitenor.imp.bonjour.BonjourDeviceInfo;
import com.teltetix.androidkit.mitenor.wire.WireAuthorizationApi;
import com.teltetix.androidkit.mitenor.wire.WireDisplayApi;
import com.teltetix.androidkit.mitenor.wire.WireMediaPlayerApi;
import com.teltetix.androidkit.mitenor.wire.WireMessageApi;

import javax.jmdns.ServiceInfo;

/**
 * The SDK's own receivers, found over Bonjour (service type SERVICE_TYPE). Its TXT properties are
 * its parameters; "remotecontrol" = "1" means it takes remote control, and "playlist" = "0" means
 * it cannot play a whole playlist itself. Every Api goes over the wire protocol, and it asks for
 * authorization before showing anything.
 */
public class PigeonDeviceInfo extends BonjourDeviceInfo {
    public static final String SERVICE_TYPE = "_ezdisplay._tcp.local.";

    /**
     * createFromParcel hands the Parcel to the Parcel constructor, which leaves the reading to
     * BonjourDeviceInfo.
     */
    public static final Parcelable.Creator<PigeonDeviceInfo> CREATOR = new Parcelable.Creator<PigeonDeviceInfo>() {
        @Override
        public PigeonDeviceInfo createFromParcel(Parcel source) {
            return new PigeonDeviceInfo(source);
        }

        @Override
        public PigeonDeviceInfo[] newArray(int size) {
            return new PigeonDeviceInfo[size];
        }
    };

    /**
     * Neither constructor here fills this field, so it stays null until setCapability is called.
     */
    private String capability;

    public PigeonDeviceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    public PigeonDeviceInfo(Parcel parcel) {
        super(parcel);
    }

    @Override
    public String getParameter(String key) {
        return getProperty(key);
    }

    /** True when the receiver plays a whole playlist itself. */
    public boolean supportsPlaylist() {
        // Defaults to true: only an exact "0" turns it off, so a missing property (null) or any
        // other value, such as "1" or "yes", counts as support.
        return !"0".equals(getProperty("playlist"));
    }

    @Override
    public boolean supportsRemoteControl() {
        // The default is the opposite of supportsPlaylist: only the exact string "1" enables it,
        // and an absent property or "true" gives false.
        return "1".equals(getProperty("remotecontrol"));
    }

    @Override
    public boolean supportsDisplay() {
        return true;
    }

    @Override
    public boolean supportsHttpStreaming() {
        return true;
    }

    @Override
    public boolean supportH264Streaming() {
        return true;
    }

    @Override
    public String getCapability() {
        return capability;
    }

    @Override
    public void setCapability(String capability) {
        this.capability = capability;
    }

    @Override
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        // Each call makes a new Api with its own link, which connect() later opens to this
        // receiver's address and port.
        return new WireAuthorizationApi(builder);
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        return new WireDisplayApi(builder);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new WireMediaPlayerApi(builder);
    }

    @Override
    protected MessageApi createMessageApi(MessageApiBuilder builder) {
        return new WireMessageApi(builder);
    }
}
