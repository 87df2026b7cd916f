// Stand-in for Firebase's FirebaseApp (a push, sign-in and analytics service these machines can't
// reach): no Firebase project is configured, so there is no app.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    public static List<FirebaseApp> getApps(Context context) {
        return Collections.emptyList();
    }
}
