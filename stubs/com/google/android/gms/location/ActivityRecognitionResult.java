// Stand-in for Google Play services' ActivityRecognitionResult. The real one travels as a Parcelable
// extra; this one travels as a Bundle under the same extra name, EXTRA_ACTIVITY_RESULT, holding
// "type", "confidence", "time" and "elapsedRealtimeMillis". putInto(intent) writes it,
// extractResult(intent) reads it back (null when the intent has none, as hasResult tells).
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;

public class ActivityRecognitionResult {

    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final DetectedActivity mostProbableActivity;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getBundleExtra(EXTRA_ACTIVITY_RESULT) != null;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        Bundle b = intent.getBundleExtra(EXTRA_ACTIVITY_RESULT);
        return new ActivityRecognitionResult(new DetectedActivity(b.getInt("type"), b.getInt("confidence")),
                b.getLong("time"), b.getLong("elapsedRealtimeMillis"));
    }

    /** Writes this result into the intent (the phone's part) and returns the intent. */
    public Intent putInto(Intent intent) {
        Bundle b = new Bundle();
        b.putInt("type", mostProbableActivity.getType());
        b.putInt("confidence", mostProbableActivity.getConfidence());
        b.putLong("time", time);
        b.putLong("elapsedRealtimeMillis", elapsedRealtimeMillis);
        return intent.putExtra(EXTRA_ACTIVITY_RESULT, b);
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [" + mostProbableActivity + ", time=" + time + "]";
    }
}
