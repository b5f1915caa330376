/*
 * Decides whether the user is driving from Google Play activity-recognition samples, combined with
 * speed, audio and call state. start picks a confidence threshold and window sizes from the mode,
 * seeds the windows with STILL samples and connects a GoogleApiClient. onConnected then asks for
 * updates delivered to KarzService through a PendingIntent, and KarzService passes each one back
 * through onActivityIntent, which slides the windows, toggles speed tracking and adjusts the
 * update rate. isDriving combines the window with the speed monitor, the call listener and
 * AudioManager. start must run before stop, onActivityIntent or isDriving, because those use
 * objects it creates.
 */
package io.elnenia.Utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import io.elnenia.MainActivity;
import io.elnenia.config.SupportConfig;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionManager implements
        ConnectionCallbacks,
        OnConnectionFailedListener,
        SupportConfig {

    private Context context;
    /**
     * Modes 1 to 3 require IN_VEHICLE samples at a threshold, mode 4 accepts any non-STILL type,
     * and any other value leaves both windows empty.
     */
    private int recognitionMode;
    private GoogleApiClient apiClient;
    private PendingIntent activityPendingIntent;
    /**
     * Minimum confidence for a stored sample to count: modes 1 and 2 lower it to 75 and mode 3 to
     * 90, while mode 4 keeps 100 but never compares against it.
     */
    private int confidenceThreshold = 100;
    /**
     * Interval last requested from the API; 0 means none yet, so the first setUpdateInterval(5000)
     * in onConnected always goes through.
     */
    private int updateInterval = 0; //ms
    private AudioManager audioManager;
    private CoarseLocationActivity speedMonitor;
    /**
     * Read from the autoStartMoveMent preference in start; when false, samples never toggle speed
     * tracking.
     */
    private boolean movementDetectionEnabled = true;
    /**
     * Counts consecutive STILL samples; any other type resets it to 0.
     */
    private int stillCount = 0;
    /**
     * Time of the last real AudioManager query; starting at 0 makes the first isAudioOccupied call
     * query at once.
     */
    private long lastAudioCheckTime;
    private boolean audioIsOn;
    private PhoneCallListener phoneCallListener;
    /**
     * Fixed-size window of the newest samples, all of which isDriving requires to match; its size
     * comes from the mode and stays the same after start.
     */
    private List<ActivitySample> recentActivities = new ArrayList<>();
    /**
     * Second fixed-size window, sized 7, 8 or 9 by mode, slid in step with recentActivities.
     */
    private List<ActivitySample> forTest = new ArrayList<>();

    public ActivityRecognitionManager(Context context, int mode) {
        this.context = context;
        this.recognitionMode = mode;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {

        int numOfActivities = 0;
        // Mode 4 keeps this default of 2 recent samples; only the default branch sets it to 0.
        int numOfRecentActivities = 2;

        switch (recognitionMode) {
            case 1:
                confidenceThreshold = 75;
                numOfActivities = 7;
                numOfRecentActivities = 2;
                break;
            case 2:
                confidenceThreshold = 75;
                numOfActivities = 8;
                numOfRecentActivities = 3;
                break;
            case 3:
                confidenceThreshold = 90;
                numOfActivities = 9;
                numOfRecentActivities = 3;
                break;
            case 4:
                numOfActivities = 0;
                break;
            default:
                numOfActivities = 0;
                numOfRecentActivities = 0;
                break;
        }

        // Seeding with STILL at full confidence means no mode can match until real samples replace
        // every seed. For example, in mode 2 isDriving stays false until three IN_VEHICLE samples
        // at 75 or more have arrived.
        ActivitySample blank = new ActivitySample(DetectedActivity.STILL, 100);
        for (int i = 0; i < numOfRecentActivities; i += 1) {
            recentActivities.add(blank);
        }
        for (int i = 0; i < numOfActivities; i += 1) {
            forTest.add(blank);
        }

        SharedPreferences p = context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        movementDetectionEnabled = p.getBoolean("autoStartMoveMent", true);
        KarzUtils.logToFile(Log.INFO, "KarzActivityRecognition", "init: " + recognitionMode + ": " + confidenceThreshold + "/" + numOfRecentActivities + ":" + numOfActivities + " (location: " + movementDetectionEnabled + ")");

        // The client is built first and then connected; the update request waits for onConnected,
        // so no samples arrive until the connection succeeds.
        connectClient();
        apiClient.connect();
        speedMonitor = new io.elnenia.Utils.CoarseLocationActivity(context);

        // Assigned before setListening, because setListening registers the outer phoneCallListener
        // field rather than the instance it is called on.
        phoneCallListener = new PhoneCallListener();
        phoneCallListener.setListening(true);

    }

    /**
     * Undoes start: it stops speed tracking, unregisters the call listener, and removes the update
     * request and disconnects only while the client is still connected.
     */
    public void stop() {
        KarzUtils.log(Log.INFO, "KarzActivityRecognition", "stop Recognition");
        speedMonitor.stopTracking();
        phoneCallListener.setListening(false);

        if (apiClient != null && apiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, activityPendingIntent);
            apiClient.disconnect();
        }
    }

    protected synchronized void connectClient() {
        apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(ActivityRecognition.API).build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The PendingIntent targets KarzService with action.RecognitionUpdate, which
        // onStartCommand routes back into onActivityIntent; FLAG_UPDATE_CURRENT reuses the same
        // request-code-0 intent on a reconnect.
        Intent intent = new Intent(context, KarzService.class);
        intent.setAction("action.RecognitionUpdate");
        activityPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        KarzUtils.logInfo("connected to ActivityRecognition");
        setUpdateInterval(5000);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Re-registers only when the interval actually changes and the client is connected; when not
     * connected, updateInterval keeps its old value, so a later call with the same interval tries
     * again.
     */
    private void setUpdateInterval(int interval) {
        if (interval != updateInterval) {

            if (apiClient != null && apiClient.isConnected()) {
                KarzUtils.logInfo("changing update interval to: " + interval);

                // Removing before requesting leaves one registration for the PendingIntent, at the
                // new rate.
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, activityPendingIntent);
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, interval, activityPendingIntent);

                updateInterval = interval;
            } else {
                KarzUtils.logInfo("Not connected - No change in update interval");
            }
        }
    }

    /**
     * Synchronized with isDriving, so a driving check never sees a window that is half updated.
     */
    public synchronized ActivitySample onActivityIntent(Intent i) {

        ActivityRecognitionResult result = ActivityRecognitionResult
                .extractResult(i);
        DetectedActivity mostProbableActivity = result
                .getMostProbableActivity();

        int conf = mostProbableActivity.getConfidence();
        int type = mostProbableActivity.getType();
        ActivitySample activity = new ActivitySample(type, conf);

        // Example: on the ninth consecutive STILL sample stillCount reaches 9 and updates slow to
        // every 90 s; the first non-STILL sample brings them back to every 5 s.
        if (activity.type == DetectedActivity.STILL) {
            stillCount++;
            if (stillCount > 8) {
                setUpdateInterval(90000);
            }
        } else {
            stillCount = 0;
            setUpdateInterval(5000);
        }

        if (movementDetectionEnabled) {
            // Confidence is ignored here, so any IN_VEHICLE sample (or any non-STILL sample in
            // mode 4) turns speed tracking on, and any other sample turns it off.
            speedMonitor.setTracking(matchesCriteria(activity, true));
        }

        // Adding and then removing the head keeps each window at the size set in start; in an
        // empty window the new sample is removed straight away.
        recentActivities.add(activity);
        recentActivities.remove(0);
        forTest.add(activity);
        forTest.remove(0);

        return activity;
    }

    /**
     * Returns true at once when tracking has already measured a top speed of 5.0 or more, skipping
     * the sample, audio and call checks. Otherwise every sample in recentActivities must match
     * with confidence enforced, and audio playback or a call vetoes the result.
     */
    public synchronized boolean isDriving() {
        float topSpeed = speedMonitor.getTopSpeed();
        if (speedMonitor.isTracking() && topSpeed >= 5.0) {
            KarzUtils.logToFile(Log.DEBUG, "KarzActivityRecognition", "isDriving: Driving speed was already measured. Returning true");
            return true;
        }

        if (recentSamplesMatch()) {
            if (isAudioOccupied() || phoneCallListener.isInCall()) {
                return false;
            }

            // A top speed of -1 means no measurement yet. While tracking has run under 60 s the
            // answer waits: at 30 s it gives false, but at 70 s, or when not tracking, it falls
            // through to true on the samples alone.
            if (topSpeed == -1 && speedMonitor.isTracking() && speedMonitor.getActiveSeconds() < 60) {
                KarzUtils.logToFile(Log.DEBUG, "KarzActivityRecognition", "Pending speed measure (" + speedMonitor.getActiveSeconds() + " sec)");
                return false;
            }

            // A measured speed below 5.0 overrides matching samples.
            if (topSpeed != -1 && topSpeed < 5.0) {
                KarzUtils.logToFile(Log.DEBUG, "KarzActivityRecognition", "Low speed: " + topSpeed);
                return false;
            }

            if (topSpeed == -1) {
                KarzUtils.logToFile(Log.DEBUG, "KarzActivityRecognition", "Speed N/A");
            } else {
                KarzUtils.logToFile(Log.DEBUG, "KarzActivityRecognition", "Driving speed: " + topSpeed);
            }

            return true;
        }
        return false;
    }

    /**
     * Caches AudioManager.isMusicActive for 60 s; a check at 0 s that returns true keeps answering
     * true until a call at 60 s or later queries again.
     */
    private boolean isAudioOccupied() {
        long now = System.currentTimeMillis();
        long seccondsSinceLastCheck = (now - lastAudioCheckTime) / 1000;
        if (seccondsSinceLastCheck < (60)) {
            KarzUtils.log(Log.DEBUG, "KarzActivityRecognition", "isAudioOccupied current state: " + audioIsOn);
            return audioIsOn; // the cached state is reused for 60 seconds
        }

        KarzUtils.log(Log.DEBUG, "KarzActivityRecognition", "checking isAudioOccupied...");
        lastAudioCheckTime = now;
        audioIsOn = audioManager.isMusicActive();
        if (audioIsOn) {
            KarzUtils.logToFile(Log.INFO, "KarzActivityRecognition", "Audio is occupied!");
        } else {
            KarzUtils.log(Log.DEBUG, "KarzActivityRecognition", "Audio not in use");
        }
        return audioIsOn;
    }

    /**
     * Checks every window entry with confidence enforced; an empty window, as in the default mode,
     * returns true.
     */
    private boolean recentSamplesMatch() {
        for (int i = 0; i < recentActivities.size(); i += 1) {
            if (!matchesCriteria(recentActivities.get(i), false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mode 4 accepts any type other than STILL and ignores confidence. All other modes need
     * IN_VEHICLE and, unless ignoreConfidence is set, a confidence at or above the threshold.
     */
    private boolean matchesCriteria(ActivitySample activity, boolean ignoreConfidence) {
        if (recognitionMode == 4) {
            return activity.type != DetectedActivity.STILL;
        }
        return activity.type == DetectedActivity.IN_VEHICLE
                && (ignoreConfidence || activity.confidence >= confidenceThreshold);
    }


    /**
     * Maps a DetectedActivity type to a display label, giving N/A for any type not listed.
     */
    public static String activityName(int type) {
        String name = "N/A";
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                name = "In Vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                name = "On Bicycle";
                break;
            case DetectedActivity.ON_FOOT:
                name = "On Foot";
                break;
            case DetectedActivity.STILL:
                name = "Still";
                break;
            case DetectedActivity.UNKNOWN:
                name = "Unknown";
                break;
            case DetectedActivity.TILTING:
                name = "Tilting";
                break;
            case DetectedActivity.WALKING:
                name = "Walking";
                break;
            case DetectedActivity.RUNNING:
                name = "Running";
                break;
        }
        return name;
    }

    /**
     * One recognition result; typeName is computed from type in the constructor, so a later change
     * to type leaves the label as it was.
     */
    public class ActivitySample {
        public int confidence;
        public int type;
        public String typeName;

        public ActivitySample(int type, int confidence) {
            this.type = type;
            this.confidence = confidence;
            typeName = activityName(type);
        }
    }

    /**
     * Tracks call state through TelephonyManager; any non-idle state, ringing or off-hook, counts
     * as being in a call.
     */
    class PhoneCallListener extends PhoneStateListener {

        private boolean inCall = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            KarzUtils.log(Log.INFO, "KarzPhoneStateListener", "state: " + state);
            inCall = state != TelephonyManager.CALL_STATE_IDLE;
        }

        boolean isInCall() {
            if (inCall) KarzUtils.logToFile(Log.INFO, "KarzPhoneStateListener", "In Call");
            return inCall;
        }

        /**
         * Registers or unregisters the outer phoneCallListener field; passing LISTEN_NONE stops
         * delivery of call-state changes.
         */
        void setListening(boolean listen) {
            TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mgr.listen(phoneCallListener, listen ? PhoneStateListener.LISTEN_CALL_STATE : PhoneStateListener.LISTEN_NONE);
        }
    }
}
