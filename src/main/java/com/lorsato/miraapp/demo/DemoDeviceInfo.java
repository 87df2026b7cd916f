/*
 * Supplies a demo DeviceInfo that wraps a DemoInfo record. The name, vendor and address getters
 * read from that record, and parceling is handed to it in both directions, so writeToParcel and
 * the Parcel constructor agree only through DemoInfo. Of the API factories, only the display one
 * builds anything, a DisplayApiImpl. The capability answers are fixed values.
 */
package com.lorsato.miraapp.demo;

import mitenor.display.DisplayApiImpl;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.AudioApi;
import com.teltetix.androidkit.mitenor.AudioApiBuilder;
import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.androidkit.mitenor.MessageApi;
import com.teltetix.androidkit.mitenor.MessageApiBuilder;

import java.net.InetAddress;

public class DemoDeviceInfo 
extends DeviceInfo
{
	private boolean streamingSupported = true;

	/**
	 * Read once when the class loads; createDemo uses it as the demo device's name.
	 */
	public static final String deviceModel = Build.MODEL;
	private DemoInfo info;
	
	public DemoDeviceInfo(DemoInfo info)
	{
		this.info = info;
	}
	
	/**
	 * Builds the demo device with no address, the device model as its name and "Demo" as its
	 * vendor, so getIpAddress returns null for it.
	 */
	public static DemoDeviceInfo createDemo()
	{
		DemoInfo info = new DemoInfo();
		info.setAddress(null);
		info.setName(deviceModel);
		info.setVendor("Demo");
		return new DemoDeviceInfo(info);
	}
	
	/**
	 * Delegates to DemoInfo, which reports 0, so the parcel declares no special contents such as
	 * file descriptors.
	 */
	@Override
	public int describeContents() 
	{
		return info.getContentsFlags();
	}

	@Override
	public InetAddress getIpAddress() 
	{
		return info.getAddress();
	}

	@Override
	public String getName() 
	{
		return info.getName();
	}
	
	@Override
	public String getVendor() 
	{
		return info.getVendor();
	}
	
	@Override
	protected DisplayApi createDisplayApi(DisplayApiBuilder displayApiBuilder) 
	{
		return new DisplayApiImpl(displayApiBuilder);
	}

	/**
	 * Writes only the wrapped DemoInfo fields; the Parcel constructor reads them back through
	 * DemoInfo.CREATOR in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		info.writeToParcel(dest, flags);
	}
	
	/**
	 * Required by Parcelable so that a DemoDeviceInfo can be rebuilt from a Parcel, for example
	 * after it is passed in a Bundle.
	 */
	public static final Parcelable.Creator<DemoDeviceInfo> CREATOR
		= new Parcelable.Creator<DemoDeviceInfo>() 
		{
			public DemoDeviceInfo createFromParcel(Parcel in) {
		        return new DemoDeviceInfo(in);
		    }
	
		    public DemoDeviceInfo[] newArray(int size) {
		        return new DemoDeviceInfo[size];
		    }
		};
	
	public DemoDeviceInfo(Parcel in)
	{
		info = DemoInfo.CREATOR.createFromParcel(in);
	}

	/**
	 * This factory and the audio, message and media player factories below all return null, so
	 * none of those APIs is built for the demo device.
	 */
	@Override
	protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder authorizationApiBuilder) {
		return null;
	}

	@Override
	protected AudioApi createAudioApi(AudioApiBuilder audioApiBuilder) {
		return null;
	}

	@Override
	protected MessageApi createMessageApi(MessageApiBuilder messageApiBuilder) {
		return null;
	}

	@Override
	protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder mediaPlayerApiBuilder) {
		return null;
	}

	@Override
	public String getParameter(String name) {
		return null;
	}

	/**
	 * Display and remote control are reported as supported; split screen, image-to-H.264, ads,
	 * H.264 streaming, AAC-ELD and AV split are not.
	 */
	@Override
	public boolean supportsSplitScreen() {
		return false;
	}

	@Override
	public boolean supportImageToH264() {
		return false;
	}

	@Override
	public String getCapability() {
		return null;
	}

	@Override
	public boolean supportsDisplay() {
		return true;
	}

	@Override
	public boolean supportsHttpStreaming() {
		// Nothing changes this field, so it stays true.
		return streamingSupported;
	}

	@Override
	public boolean supportsRemoteControl() {
		return true;
	}

	/**
	 * Returns false for every extension, including null.
	 */
	@Override
	public boolean supportMediaFileExtension(String extension) {
		return false;
	}

	@Override
	public void setCapability(String capability) {
	}

	@Override
	public boolean supportAd() {
		return false;
	}

	@Override
	public boolean supportH264Streaming() {
		return false;
	}

	@Override
	public boolean supportAACELD() {
		return false;
	}

	@Override
	public boolean supportAVSplit() {
		return false;
	}

}
