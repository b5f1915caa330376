// Stand-in for Crashlytics' Answers (analytics, not served here): logCustom and logLogin write the
// event to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Here this only logs; Answers sends the event to its analytics.
     */
    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, event.toString());
    }
}
