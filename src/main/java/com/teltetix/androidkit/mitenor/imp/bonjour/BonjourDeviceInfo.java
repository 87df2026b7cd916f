/*
 * Holds the port, IPv4 address, name and TXT properties of a jmdns-resolved service as a
 * parcelable DeviceInfo, so subclasses only add their capabilities. The ServiceInfo constructor
 * copies each property as a string. The Parcel constructor reads port, address, name and map in
 * exactly the order writeToParcel writes them.
 */
package com.teltetix.androidkit.mitenor.imp.bonjour;

import android.os.Parcel;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

abstract public class BonjourDeviceInfo extends DeviceInfo {
	private int port;
	private InetAddress ipAddress;
	private String name;
	private Map properties = new HashMap();
	
	public BonjourDeviceInfo(ServiceInfo info) {
		this.port = info.getPort();
		this.ipAddress=info.getInet4Address();
		this.name = info.getName(); 
		Enumeration propertyNames = info.getPropertyNames();
		// A record without properties leaves the map empty instead of failing.
		if (propertyNames != null) {
			while (propertyNames.hasMoreElements()) {
				String key = (String)propertyNames.nextElement();
				this.properties.put(key, info.getPropertyString(key));
			}
		}
	}
	
	public BonjourDeviceInfo(Parcel parcel) {
		port = parcel.readInt();
		ipAddress = (InetAddress) parcel.readSerializable();
		name = parcel.readString();
		parcel.readMap(properties, null);
	}
	
	public int getPort() {		
		return port;
	}

	public String getProperty(String key) {
		// Null for any key the record did not carry.
		return (String)properties.get(key);
	}
	
	@Override
	public InetAddress getIpAddress() {
		return ipAddress;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(port);
		dest.writeSerializable(ipAddress);
		dest.writeString(name);
		dest.writeMap(properties);
	}

	@Override
	public String getVendor() {
		return "MiteNor";
	}
}
