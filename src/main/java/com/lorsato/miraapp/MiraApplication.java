package com.lorsato.miraapp;

import android.app.Application;

import com.lorsato.miraapp.ads.AppOpenManager;

/**
 * The application class named in the manifest: it starts the app-open ad, shown when the app
 * comes to the foreground.
 */
public class MiraApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new AppOpenManager(this);
    }
}
