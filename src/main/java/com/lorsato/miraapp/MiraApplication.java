package com.lorsato.miraapp;

import android.app.Application;

/**
 * The application class named in the manifest.
 */
public class MiraApplication extends Application {
}
