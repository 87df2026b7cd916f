package com.teltetix.androidkit.mitenor.imp.dlna;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * A DLNA renderer. Its kinds and their connection (DlnaApi, DlnaDeviceConnection) are the SDK's
 * DLNA part; discovery here finds Bonjour receivers only.
 */
public abstract class DlnaDeviceInfo extends DeviceInfo {
}
