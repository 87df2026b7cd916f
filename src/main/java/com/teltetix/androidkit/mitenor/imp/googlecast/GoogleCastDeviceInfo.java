/*
 * Models a Google Cast service seen during Bonjour discovery. It is built from the discovered
 * ServiceInfo or restored from a Parcel, and getParameter reads the TXT property with the same
 * key.
 */
package com.teltetix.androidkit.mitenor.imp.googlecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.imp.bonjour.BonjourDeviceInfo;

import javax.jmdns.ServiceInfo;

/**
 * A Google Cast receiver found over Bonjour. The SDK offers it no Api; its TXT properties are its parameters.
 */
public class GoogleCastDeviceInfo extends BonjourDeviceInfo {
    public static final String SERVICE_TYPE = "_googlecast._tcp.local.";

    /**
     * Parcelable needs this static field; createFromParcel calls the Parcel constructor, which
     * leaves all reading to BonjourDeviceInfo.
     */
    public static final Parcelable.Creator<GoogleCastDeviceInfo> CREATOR = new Parcelable.Creator<GoogleCastDeviceInfo>() {
        @Override
        public GoogleCastDeviceInfo createFromParcel(Parcel source) {
            return new GoogleCastDeviceInfo(source);
        }

        @Override
        public GoogleCastDeviceInfo[] newArray(int size) {
            return new GoogleCastDeviceInfo[size];
        }
    };

    public GoogleCastDeviceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    public GoogleCastDeviceInfo(Parcel parcel) {
        super(parcel);
    }

    @Override
    public String getParameter(String key) {
        return getProperty(key);
    }
}
