/*
 * Thin wrapper over the Android Log class. Errors and warnings go to Log.e and Log.w with the
 * category as the tag, while the debug, info and verbose methods discard their messages.
 */
package app.util;

import android.util.Log;

import java.text.SimpleDateFormat;

public abstract class Logger {
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static void logError(String category, String message) {
		Log.e(category, message);
	}
    
    /**
     * Log.e appends the throwable's stack trace after the message.
     */
    public static void logErrorWithThrowable(String category, String message, Throwable throwable) {
		Log.e(category, message, throwable);
    }
    
    public static void logWarning(String category, String message) {
		Log.w(category, message);
	}
    
    // Debug output is disabled.
    public static void logDebug(String category, String message) {
	}
    
    // Info output is disabled.
    public static void logInfo(String category, String message) {
	}
    
    // Verbose output is disabled.
    public static void logVerbose(String category, String message) {
	}
}
