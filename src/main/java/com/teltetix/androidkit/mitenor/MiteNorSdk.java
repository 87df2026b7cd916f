package com.teltetix.androidkit.mitenor;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;

/**
 * The casting SDK's entry point. The first instance created becomes the shared one.
 */
public class MiteNorSdk {
    private static MiteNorSdk sharedSdk;

    private final Context context;
    private final String licenseKey;
    private final String pubId;
    private volatile boolean initialized;
    private DeviceFinder deviceFinder;
    private WifiManager.MulticastLock multicastLock;

    public MiteNorSdk(Context context, String licenseKey, String pubId) {
        this.context = context.getApplicationContext();
        this.licenseKey = licenseKey;
        this.pubId = pubId;
        synchronized (MiteNorSdk.class) {
            if (sharedSdk == null) {
                sharedSdk = this;
            }
        }
    }

    public static synchronized MiteNorSdk getSharedSdk() {
        return sharedSdk;
    }

    public Context getContext() {
        return context;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Starts what the SDK needs: mDNS on the Wi-Fi address (on this machine's loopback address
     * when there is no Wi-Fi), with the Wi-Fi multicast lock held. Runs off the main thread.
     */
    public synchronized void init(Object a, Object b) {
        if (initialized) {
            return;
        }
        try {
            InetAddress address = InetAddress.getLoopbackAddress();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock("mitenor");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
                int ip = wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getIpAddress() : 0;
                if (ip != 0) {
                    address = InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
                }
            }
            deviceFinder = new DeviceFinder(JmDNS.create(address, "mitenor-phone"));
            initialized = true;
        } catch (IOException e) {
            Log.e("MiteNorSdk", "init failed", e);
        }
    }

    /**
     * The receiver search. Throws IllegalStateException before init has succeeded.
     */
    public DeviceFinder getDeviceFinder() {
        if (!initialized) {
            throw new IllegalStateException("MiteNorSdk is not initialized");
        }
        return deviceFinder;
    }
}
