// Stand-in for Google Play services' ActivityRecognitionApi. Play services on the phone detects the
// activity; this stand-in only remembers which PendingIntents asked for updates, and how often.
// Whoever plays the phone (a test) reads getRequests() and sends each PendingIntent an Intent that
// carries a detected activity (ActivityRecognitionResult.putInto).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionApi {

    private final Map<PendingIntent, Long> requests = new LinkedHashMap<PendingIntent, Long>();

    /**
     * Returns void here, unlike Play services, which returns a PendingResult of Status; the
     * request is only stored.
     */
    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        synchronized (requests) {
            requests.put(callbackIntent, detectionIntervalMillis);
        }
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        synchronized (requests) {
            requests.remove(callbackIntent);
        }
    }

    /** The registered PendingIntents with their detection intervals in milliseconds. */
    public Map<PendingIntent, Long> getRequests() {
        synchronized (requests) {
            return Collections.unmodifiableMap(new LinkedHashMap<PendingIntent, Long>(requests));
        }
    }
}
