/*
 * Holds a demo device's address, vendor and name and carries them across a Parcel. writeToParcel
 * and the Parcel constructor must use the same order (address as a Serializable, then vendor, then
 * name), or the fields are read back shifted.
 */
package com.lorsato.miraapp.demo;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;

public class DemoInfo
implements Parcelable
{
	private InetAddress address;
	private String vendor;
	
	private String name;
	
	public DemoInfo()
	{
	}
	
	/**
	 * Exposes describeContents, which returns 0, to DemoDeviceInfo.
	 */
	public int getContentsFlags() {
		return describeContents();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public InetAddress getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	
	public String getVendor() {
		return vendor;
	}

	public void setAddress(InetAddress address)
	{
		this.address = address;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null address, as createDemo sets, is written and read back as null.
		dest.writeSerializable(address);
		dest.writeString(vendor);
		dest.writeString(name);
	}
	
	public static final Parcelable.Creator<DemoInfo> CREATOR
		= new Parcelable.Creator<DemoInfo>() {
			public DemoInfo createFromParcel(Parcel in) {
		        return new DemoInfo(in);
		    }
	
		    public DemoInfo[] newArray(int size) {
		        return new DemoInfo[size];
		    }
		};

	public DemoInfo(Parcel in)
	{
		address = (InetAddress) in.readSerializable();
		vendor = in.readString();
		name = in.readString();
	}
}
