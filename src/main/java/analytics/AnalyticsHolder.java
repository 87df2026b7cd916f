package analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the app's FirebaseAnalytics instance once consent allowed creating it.
 */
public final class AnalyticsHolder {
    private static FirebaseAnalytics analytics;

    private AnalyticsHolder() {
    }

    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static void setAnalytics(FirebaseAnalytics value) {
        analytics = value;
    }
}
