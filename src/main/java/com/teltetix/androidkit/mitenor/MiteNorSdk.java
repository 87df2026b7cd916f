package com.teltetix.androidkit.mitenor;

import android.content.Context;

/**
 * The casting SDK's entry point. The first instance created becomes the shared one.
 */
public class MiteNorSdk {
    private static MiteNorSdk sharedSdk;

    private final Context context;
    private final String licenseKey;
    private final String pubId;
    private volatile boolean initialized;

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
     * Starts what the SDK needs. Runs off the main thread.
     */
    public void init(Object a, Object b) {
        initialized = true;
    }
}
