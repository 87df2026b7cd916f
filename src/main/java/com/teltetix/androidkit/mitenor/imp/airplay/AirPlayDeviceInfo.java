/*
 * Represents an AirPlay service announced over Bonjour: it wraps a discovered ServiceInfo or is
 * rebuilt from a Parcel through CREATOR, and it answers parameter lookups straight from the
 * announced TXT properties.
 */
package com.teltetix.androidkit.mitenor.imp.airplay;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.imp.bonjour.BonjourDeviceInfo;

import javax.jmdns.ServiceInfo;

/**
 * An AirPlay receiver found over Bonjour. The SDK offers it no Api; its TXT properties are its parameters (e.g. rmodel).
 */
public class AirPlayDeviceInfo extends BonjourDeviceInfo {
    public static final String SERVICE_TYPE = "_airplay._tcp.local.";

    /**
     * Android's Parcelable contract needs this field: createFromParcel rebuilds an instance passed
     * between components, and newArray sizes arrays of them.
     */
    public static final Parcelable.Creator<AirPlayDeviceInfo> CREATOR = new Parcelable.Creator<AirPlayDeviceInfo>() {
        @Override
        public AirPlayDeviceInfo createFromParcel(Parcel source) {
            return new AirPlayDeviceInfo(source);
        }

        @Override
        public AirPlayDeviceInfo[] newArray(int size) {
            return new AirPlayDeviceInfo[size];
        }
    };

    public AirPlayDeviceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    public AirPlayDeviceInfo(Parcel parcel) {
        super(parcel);
    }

    @Override
    public String getParameter(String key) {
        return getProperty(key);
    }
}
