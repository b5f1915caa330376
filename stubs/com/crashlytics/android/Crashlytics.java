// Stand-in for Crashlytics (crash reporting, not served here): log(priority, tag, msg),
// logException(Throwable) and setString(key, value) write to android.util.Log instead.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    /**
     * Here this only logs a warning; Crashlytics records the throwable as a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, "setString " + key + "=" + value);
    }
}
