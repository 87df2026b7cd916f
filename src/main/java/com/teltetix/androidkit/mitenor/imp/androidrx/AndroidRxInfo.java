/*
 * Describes a discovered Android receiver from its Bonjour record, adding the advertised device id
 * and a fixed set of capabilities. Display, H.264 and HTTP streaming, and media playback are
 * offered. The audio, message and authorization APIs are not created and come back null. It can be
 * rebuilt from a Parcel through CREATOR, so writeToParcel and the Parcel constructor must keep the
 * same field order: superclass fields first, then deviceId.
 */
package com.teltetix.androidkit.mitenor.imp.androidrx;

import androidrx.DisplayApiImpl;
import androidrx.MediaPlayerApiImpl;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.mitenor.AudioApi;
import com.teltetix.androidkit.mitenor.AudioApiBuilder;
import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.androidkit.mitenor.MessageApi;
import com.teltetix.androidkit.mitenor.MessageApiBuilder;
import com.teltetix.androidkit.mitenor.imp.bonjour.BonjourDeviceInfo;

import javax.jmdns.ServiceInfo;

public class AndroidRxInfo extends BonjourDeviceInfo {

	public static final Parcelable.Creator<AndroidRxInfo>CREATOR = new Parcelable.Creator<AndroidRxInfo>() {
		@Override
		public AndroidRxInfo createFromParcel(Parcel source) {
			return new AndroidRxInfo(source);
		}

		@Override
		public AndroidRxInfo[] newArray(int size) {
			return new AndroidRxInfo[size];
		}
	};

	private String deviceId;

	public AndroidRxInfo(Parcel parcel) {
		super(parcel);
		// Read only after super has consumed its own fields, matching the order in writeToParcel.
		deviceId = parcel.readString();
	}

	@Override
	public boolean supportsDisplay() {
		return true;
	}

	@Override
	public boolean supportsRemoteControl() {
		return false;
	}

	@Override
	public boolean supportsSplitScreen() {
		return false;
	}

	@Override
	protected AudioApi createAudioApi(AudioApiBuilder audioBuilder) {
		return null;
	}

	@Override
	protected DisplayApi createDisplayApi(DisplayApiBuilder displayBuilder) {
		return new DisplayApiImpl(displayBuilder);
	}

	@Override
	protected MessageApi createMessageApi(MessageApiBuilder messageBuilder) {
		return null;
	}

	@Override
	protected AuthorizationApi createAuthorizationApi(
			AuthorizationApiBuilder authorizationBuilder) {
		return null;
	}

	@Override
	protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
		return new MediaPlayerApiImpl(builder);
	}

	@Override
	public boolean supportH264Streaming() {
		return true;
	}

	@Override
	public boolean supportImageToH264() {
		return false;
	}

	@Override
	public String getParameter(String key) {
		// The service key matches ignoring case, while deviceid must match exactly. Any other key
		// falls through to the copied TXT properties and yields null when absent.
		if (key.equalsIgnoreCase("mitenor.service.android")) {
			long value = 0x13b4cf;
			// Rendered as lowercase hex digits with no 0x prefix.
			return Long.toHexString(value);
		} else if (key.equals("deviceid")) {
			return deviceId;
		} else {
			return getProperty(key);
		}
	}

	@Override
	public boolean supportsHttpStreaming() {
		return true;
	}

	@Override
	public boolean supportMediaFileExtension(String extension) {
		// Accepts every extension, including null, since the argument is never read.
		return true;
	}

	@Override
	public String getCapability() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(deviceId);
	}

	public AndroidRxInfo(ServiceInfo serviceInfo) {
		super(serviceInfo);
		// Taken from the same TXT record that the superclass copies into its property map.
		this.deviceId = serviceInfo.getPropertyString("deviceid");
	}

	@Override
	public void setCapability(String cap) {
	}

	@Override
	public boolean supportAACELD() {
		return false;
	}

	@Override
	public boolean supportAd() {
		return true;
	}

	@Override
	public boolean supportAVSplit() {
		return false;
	}

}
