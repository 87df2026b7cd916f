/*
 * Logs each refreshed Firebase messaging registration token and hands it to AuthHelper.
 */
package com.lorsato.miraapp.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.lorsato.miraapp.analytics.AuthHelper;

public class FirebaseInstanceService extends FirebaseMessagingService {
    private String logTag = "actions." + FirebaseInstanceService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        Log.d(logTag, "Refreshed token: " + token);
        // A fresh AuthHelper is built for each token, using the application context.
        new AuthHelper(getApplicationContext()).fetchFirebaseIdToken(token);
    }
}
