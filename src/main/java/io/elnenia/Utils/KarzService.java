/*
 * Watches activity-recognition results, prompts the user to start a trip when driving is detected,
 * and runs trip recording. onCreate restores saved timers, registers a local broadcast receiver
 * and builds the location and motion collectors. Through applyAutoStartSetting it also builds an
 * ActivityRecognitionManager, whose updates come back through onStartCommand into
 * handleActivityUpdate. startTrip checks prerequisites, goes to the foreground and starts a
 * TripRecorder on a StartRecordingTask; endTrip tears the same pieces down and stops the recorder
 * on a StopRecordingTask. A do-not-disturb timestamp and a failed-start counter, kept in
 * SharedPreferences, limit how often the auto-start screen is launched.
 */
package io.elnenia.Utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.parse.ParseObject;

import io.elnenia.AutoStartActitivity;
import io.elnenia.LocSettingsReqActivity;
import io.elnenia.MainActivity;
import io.elnenia.ParseApplication;
import io.elnenia.ParseHelper;
import io.elnenia.PermsReqActivity;
import io.elnenia.R;
import io.elnenia.TripRecorder;
import io.elnenia.config.SupportConfig;

public class KarzService
        extends Service
        implements SupportConfig {
    private static String tickerText = "Ticker";
    /**
     * Used as the title of the service's notifications.
     */
    static String appName = "Karz";

    /**
     * Loaded from the noMoveTimeout preference with a default of 300 and exposed through
     * getNoMoveTimeout.
     */
    Integer noMoveTimeout;
    /**
     * Driver record looked up in startTrip from the saved lastDriverChosen name and passed to the
     * recorder when it starts.
     */
    private ParseObject lastDriver;
    long recordingStartTime = 0;
    /**
     * Replaced by a new instance in each StartRecordingTask; the stop paths check isRunning before
     * ending a trip.
     */
    TripRecorder recorder;
    Handler handler;
    private SharedPreferences preferences;
    private PowerManager.WakeLock wakeLock;
    /**
     * Time of the previous recognition update, used only to log the gap between samples.
     */
    private long lastActivityTime = 0;
    /**
     * Start of the current 10-minute do-not-disturb window; loadState restores it, so it survives
     * a service restart.
     */
    private long dndStartTime = 0;
    /**
     * Consecutive failed startTrip attempts; handleActivityUpdate waits 20 s per failure and gives
     * up after more than 3.
     */
    private int failedAttemptCount;
    private long lastFailedAttemptTime;
    private MotionSensorListener dataCollector;
    private io.elnenia.Utils.BaseLocationActivity locationTracker;
    private LinearLayout overlayView;
    private io.elnenia.Utils.ActivityRecognitionManager activityRecognition;

    /**
     * Handles the my-event-FromActivity and my-event-FromKarzLocation local broadcasts; registered
     * in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver eventReceiver = new ServiceCommandReceiver(this);

    /**
     * Posted 1 s after a trip starts and removed when the trip ends or fails to start.
     */
    private Runnable periodicCheck = new ElapsedTimeUpdater( this);

    public Integer getNoMoveTimeout() {
        return noMoveTimeout;
    }

    @Override
    public void onCreate() {

        // Initialises the ParseHelper singleton with a real context first, since startTrip later
        // calls getInstance(null).
        ParseHelper.getInstance(getApplicationContext());
        preferences = getSharedPreferences(MainActivity.class.getName(), MODE_PRIVATE);
        handler = new Handler();
        // loadState reads preferences, so it must follow that assignment.
        loadState();

        IntentFilter filter = new IntentFilter();
        filter.addAction("my-event-FromActivity");
        filter.addAction("my-event-FromKarzLocation");
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, filter);
        locationTracker = new BaseLocationActivity(this);
        dataCollector = new MotionSensorListener(this);
        // Reads the autoStart preference, so it runs only after preferences is set above.
        applyAutoStartSetting();

        KarzUtils.logInfo("Service is UP");
        // Seeds the gap logged with the first recognition update.
        lastActivityTime = System.currentTimeMillis();
        Answers.getInstance().logCustom(new CustomEvent("ServiceIsUP").putCustomAttribute("UserName", ParseHelper.getUserName()));

    }

    /**
     * Tears down any existing manager before reading the autoStart mode, so only one client and
     * call listener stay registered. Mode 0 leaves recognition off; any other mode starts a new
     * manager and creates a fresh wake lock for the auto-start screen.
     */
    final void applyAutoStartSetting() {
        if (activityRecognition != null) {
            activityRecognition.stop();
            activityRecognition = null;
        }

        int mode = preferences.getInt("autoStart", 0);
        KarzUtils.log(Log.INFO, "KarzService", "autoStart selected: " + mode);

        if (mode == 0) {
            Answers.getInstance()
                    .logCustom(new CustomEvent("DisableAutoStart").putCustomAttribute("UserName", ParseHelper.getUserName()));
        } else {
            activityRecognition = new ActivityRecognitionManager(this, mode);
            activityRecognition.start();
            PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
            // acquired, so the auto-start screen can be seen.
            wakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "KarzService");
        }
    }

    /**
     * Routes three actions: the foreground start is only logged, action.stop ends a running trip
     * from the notification button, and action.RecognitionUpdate comes from the manager's
     * PendingIntent. START_STICKY lets the system restart the service with a null intent, which
     * the null check covers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("ACTION.STARTFOREGROUND_ACTION")) {
                KarzUtils.logInfo("Received Start Foreground Intent ");
            } else if (intent.getAction().equals("action.stop")) {
                if (recorder != null && recorder.isRunning()) {
                    KarzUtils.logInfo("END was pressed by Notif");
                    endTrip();
                }
            } else if (intent.getAction().equals("action.RecognitionUpdate")) {
                handleActivityUpdate(intent);
            }
        }
        return START_STICKY;
    }

    private void handleActivityUpdate(Intent intent) {
        long now = System.currentTimeMillis();
        // Seconds since the previous update, used for logging only.
        long timeDiff = ((now - lastActivityTime) / 1000);
        io.elnenia.Utils.ActivityRecognitionManager.ActivitySample activity = activityRecognition.onActivityIntent(intent);
        KarzUtils.logToFile(Log.DEBUG, "KarzService", "Activity Name: " + activity.typeName + "\tAt confidence: " + activity.confidence + "\ttime passed: " + timeDiff);
        if (ParseApplication.isDevelopment()) {
            broadcastEvent("my-event-FromService", "ActivityRecognition", "Activity: " + activity.typeName + " (" + activity.confidence + "% - after " + timeDiff + ")");
        }
        lastActivityTime = now;

        // No auto-start decision is made while a trip is recording or while the approve screen is
        // already showing.
        if (recorder != null && recorder.isRunning()) {
            KarzUtils.logToFile(Log.DEBUG, "KarzService", "handleActivityRecognitionUpdate: In drive");
        } else if (AutoStartActitivity.isCreated()) {
            KarzUtils.logToFile(Log.DEBUG, "KarzService", "DrivingApproveDialog is shown");
        } else {
            // isDriving is evaluated even inside the do-not-disturb window, so that continued
            // driving can extend the window.
            boolean isDriving = activityRecognition.isDriving();
            long timeSinceLastNotif = (now - dndStartTime);
            // Within 600000 ms (10 minutes) of the last reset, driving restarts the window instead
            // of prompting, so steady driving keeps pushing the next prompt further out.
            if (600000L > timeSinceLastNotif) {
                KarzUtils.logToFile(Log.DEBUG, "KarzService", "In do not disturb period");
                if (isDriving) {
                    resetDndTimer();
                }
            } else {
                // Backoff after failed starts: more than 3 failures restarts the do-not-disturb
                // window, which also clears the count. Otherwise the wait is 20 s per failure, so
                // 2 failures need 40 s since the last one.
                if (failedAttemptCount > 0) {
                    if (failedAttemptCount > 3) {
                        KarzUtils.logToFile(Log.DEBUG, "KarzService", "Reached Max auto start reties attempts!");
                        resetDndTimer();
                        return;
                    }
                    long requiredTime = failedAttemptCount * 20000L;
                    if (now < (lastFailedAttemptTime + requiredTime)) {
                        KarzUtils.logToFile(Log.DEBUG, "KarzService", "Not enough time has passed since last auto-start failure");
                        return;
                    }
                }
                if (isDriving) {
                    // A held wake lock marks a prompt in progress, so the screen launches only
                    // once until the lock is released or times out; the timeout covers the
                    // countdown plus 7 s.
                    if (!wakeLock.isHeld()) {
                        KarzUtils.log(Log.DEBUG, "KarzService", "acquire");
                        wakeLock.acquire(AutoStartActitivity.countdownStart * 1000 + 7000);
                        launchAutoStartActivity();
                    }
                } else {
                    // Releasing the lock when not driving lets a later driving result prompt
                    // again.
                    if (wakeLock.isHeld()) {
                        KarzUtils.log(Log.DEBUG, "KarzService", "release");
                        wakeLock.release();
                    }
                }
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to launch into.
     */
    private void launchAutoStartActivity() {
        KarzUtils.log(Log.DEBUG, "KarzService", "Launching showDrivingApproveDialog");
        Intent i = new Intent(getApplicationContext(), AutoStartActitivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Builds the ongoing foreground notification, which reopens MainActivity. With hasStop it adds
     * a button that sends action.stop back to this service. Request codes 0 and 1 keep the two
     * PendingIntents apart, and FLAG_CANCEL_CURRENT replaces any earlier one.
     */
    private Notification buildNotification(boolean hasStop) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.karz_icon);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (hasStop) {
            Intent stopIntent = new Intent(this, KarzService.class);
            stopIntent.setAction("action.stop");
            PendingIntent stop = PendingIntent.getService(this, 1, stopIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(android.R.drawable.ic_delete, getString(R.string.stoptrip), stop);
        }

        builder.setContentTitle(appName);
        builder.setTicker(tickerText);
        builder.setContentText(getString(R.string.recorderisAlive));
        builder.setSmallIcon(R.drawable.karz_icon_small);
        builder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setOngoing(true);

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        KarzUtils.log(Log.WARN, "KarzService", "onUnbind");
        return super.onUnbind(intent);

    }


    /**
     * Starts a new 10-minute window from now, saves it and clears the failure count, so a reset
     * also ends any backoff.
     */
    final void resetDndTimer() {
        KarzUtils.logToFile(Log.DEBUG, "KarzService", "resetDndTimer");
        dndStartTime = System.currentTimeMillis();
        saveDndTimer();
        resetStartAttempts();
    }

    /**
     * When driving, pushes distance and speed text to local listeners. When there is no movement,
     * it ends a running trip, shows notification 2, and logs the session length and the seconds
     * since the last movement.
     */
    public void handleMovement(boolean isDriving) {
        if (isDriving) {
            broadcastEvent("my-event-FromService", "tvDistance", locationTracker.getDistanceText());
            broadcastEvent("my-event-FromService", "tvSpeed", locationTracker.getSpeed()+"" );

        } else {
            if (recorder != null && recorder.isRunning()) {
                KarzUtils.log(Log.INFO, "KarzService", "No movement. Stopping recording.");
                // Read before endTrip: the stop runs on a background thread and may end the session first.
                long sessionLength = recorder.getSession().elapsedMillis();
                endTrip();
                KarzUtils.showNotification(getApplicationContext(), getString(R.string.no_movement_notif_message), appName, 2);
                Answers.getInstance()
                        .logCustom(new CustomEvent("TripAutoStop").putCustomAttribute("UserName", ParseHelper.getUserName())
                                .putCustomAttribute("SessionLength", sessionLength)
                                .putCustomAttribute("NoMoveFor", (SystemClock.elapsedRealtime() - locationTracker.getLastMovementTime()) / 1000L));
            }
        }

    }

    /**
     * Sends a status-only broadcast carrying just a message extra, and logs whether the send
     * reached a receiver.
     */
    private void broadcastMessage(String message) {
        Intent intent = new Intent("my-event-FromService");
        intent.putExtra("message", message);
        KarzUtils.log(Log.DEBUG, "KarzService", "brodcatResult: " + LocalBroadcastManager.getInstance(this).sendBroadcast(intent));
    }

    final void broadcastEvent(String event, String message, String data) {
        Intent intent = new Intent(event);
        intent.putExtra("message", message);
        intent.putExtra("data", data);
        intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Tears down what startTrip set up: marks the recorder not alive, stops location and sensors,
     * cancels the periodic check and leaves the foreground, then stops the recorder on a
     * background task.
     */
    final void endTrip() {
        KarzUtils.log(Log.INFO, "KarzService", "endTrip");
        setRecorderAlive(false);
        locationTracker.stopTracking();
        dataCollector.stopListening();
        handler.removeCallbacks(periodicCheck);
        stopForeground(true);
        // the GPS receiver is registered on the service context in startTrip
        try {
            unregisterReceiver(gpsStateReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }

        // Rebuilds recognition with freshly seeded windows, so auto-start decisions start over
        // after the trip.
        applyAutoStartSetting();
        new StopRecordingTask().execute();
    }

    /**
     * Auto-starts also need GPS and a network, and each failure posts its own notification (ids 3
     * and 4). Both kinds of start need the permissions from getRequiredPermissions: missing ones
     * post notification 5 for an auto-start but open PermsReqActivity directly for a manual start.
     * On success, notifications 2 to 5 are cleared.
     */
    private boolean checkPrerequisites(boolean isAutoStart) {

        boolean success = false;
        if (isAutoStart) {
            if (!KarzUtils.isGpsEnabled(this)) {
                KarzUtils.logToFile(Log.INFO, "KarzService", "GPS is disabled. No autoStart");
                Intent i = new Intent(this, LocSettingsReqActivity.class);
                i.putExtra("needGPS", true);
                KarzUtils.showNotification(this, getString(R.string.gps_turnd_off_when_trip_active), appName, 3, i);
                return success;
            }

            if (!KarzUtils.isNetworkConnected(this)) {
                KarzUtils.logToFile(Log.INFO, "KarzService", "No network!");
                KarzUtils.showNotification(this, getString(R.string.no_internet_connection), appName, 4);
                return success;
            }
        }

        String[] perms = KarzUtils.filterDeniedPermissions(getApplicationContext(), getRequiredPermissions());

        if (perms.length > 0) {
            KarzUtils.log(Log.INFO, "KarzService", "Missing perms!");
            Intent i = new Intent(getApplicationContext(), PermsReqActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            i.putExtra("autoStart", isAutoStart);
            if (isAutoStart) {
                KarzUtils.showNotification(this, getString(R.string.no_perms), appName, 5, i);
            } else {
                startActivity(i);
            }
        } else {
            success = true;
            NotificationManager notificationManager = (NotificationManager) (getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.cancel(3);
            notificationManager.cancel(4);
            notificationManager.cancel(5);
            notificationManager.cancel(2);
        }
        return success;
    }

    final void startTrip(boolean isAutoStart) {
        if (!checkPrerequisites(isAutoStart)) {
            broadcastMessage("recorderIsOnFailed");
            long now = System.currentTimeMillis();
            // A failure more than 10 minutes after the previous one resets the count to 0 without
            // counting itself; otherwise it is recorded. For example, failures at 0 and 5 minutes
            // give a count of 2, and another at 16 minutes resets the count to 0.
            if (failedAttemptCount > 0 && now > lastFailedAttemptTime + 600000L) {
                KarzUtils.logToFile(Log.INFO, "KarzService", "Too long time since last failed attempt. Resetting");
                resetStartAttempts();
            } else {
                lastFailedAttemptTime = now;
                failedAttemptCount++;
                saveStartAttemptState();
                KarzUtils.logToFile(Log.INFO, "KarzService", "Failed attempt #" + failedAttemptCount);
            }
            Answers.getInstance()
                    .logCustom(new CustomEvent("FailedToStart").putCustomAttribute("UserName", ParseHelper.getUserName()));
        } else {
            resetStartAttempts();
            // Goes to the foreground first with no stop button; the button is added only after the
            // recorder actually starts.
            startForeground(101, buildNotification(false));
            recordingStartTime = System.currentTimeMillis();
            // An empty name is passed when no driver has been saved.
            lastDriver = ParseHelper.getInstance(null).driverByName(preferences.getString("lastDriverChosen", ""));
            IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
            // Registered on this service context; endTrip and the failed-start path unregister
            // this same object.
            registerReceiver(gpsStateReceiver, filter);
            new StartRecordingTask().execute();
            handler.postDelayed(periodicCheck, 1000L);
        }
    }

    /**
     * Stops the recorder off the main thread, then tells listeners on the main thread that the
     * recorder is off; it reads the recorder field, so a recorder must exist when the task runs.
     */
    class StopRecordingTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
            KarzUtils.log(Log.DEBUG, "SaveAsync", "On pre Execute......");
        }

        protected String doInBackground(Void... params) {
            KarzUtils.log(Log.DEBUG, "DoINBackGround", "On doInBackground...");
            recorder.stop();
            return "You are at PostExecute";
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(String result) {
            onStopped(result);
        }

        protected void onStopped(String result) {
            broadcastMessage("recorderIsOff");
        }

    }


    /**
     * Creates and starts a TripRecorder off the main thread and applies the outcome on the main
     * thread.
     */
    class StartRecordingTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            KarzUtils.logInfo("StartAsync On pre Execute......");
        }

        protected Boolean doInBackground(Void... params) {
            KarzUtils.log(Log.INFO, "StartAsync", "doInBackground");
            Boolean success = false;

            // Goes through the synchronized setter because it runs on the background thread, so
            // readers using getRecorder see the new instance.
            setRecorder(new TripRecorder(getApplicationContext(), "default", ParseHelper.currentUser()));

            if (recorder.start(lastDriver, "dummyTag")) {
                success = true;
                KarzUtils.log(Log.INFO, "StartAsync", "Recording started successfully");
            } else {
                KarzUtils.log(Log.INFO, "StartAsync", "failed to start recording");
            }
            return success;
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(final Boolean success) {
            if (!success) {
                KarzUtils.log(Log.WARN, "StartAsync", "Unsuccessful Start!");
                // Undoes what startTrip set up for the recording.
                handler.removeCallbacks(periodicCheck);
                unregisterReceiver(gpsStateReceiver);
                stopForeground(true);
                broadcastMessage("recorderIsOnFailed");
            } else {
                KarzUtils.log(Log.DEBUG, "StartAsync", "onPostExecute");
                // Tracking and sensors start, and foreground notification 101 is reposted with its
                // stop button, only after a successful start.
                setRecorderAlive(true);
                dataCollector.startListening();
                locationTracker.startTracking();
                broadcastMessage("recorderIsOn");
                startForeground(101, buildNotification(true));
            }

        }
    }


    /**
     * Clears the backoff and saves it, so the cleared state also survives a restart.
     */
    private void resetStartAttempts() {

        failedAttemptCount = 0;
        lastFailedAttemptTime = 0;
        saveStartAttemptState();
    }

    /**
     * apply writes in the background, so the flag may not be on disk yet when this returns.
     */
    private void setRecorderAlive(Boolean alive) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("recorderAlive", alive);
        editor.apply();
    }

    private void saveDndTimer() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("dndTimerStart", dndStartTime);
        editor.apply();
    }

    private void saveStartAttemptState() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastStartAttemptBlockedAt", lastFailedAttemptTime);
        editor.putInt("lastStartAttemptBlockedCount", failedAttemptCount);
        editor.apply();
    }

    /**
     * Restores the values saved by saveDndTimer and saveStartAttemptState, so do-not-disturb and
     * backoff survive a restart; the 0 defaults mean no active window and no failures.
     */
    final void loadState() {

        noMoveTimeout = preferences.getInt("noMoveTimeout", 300);
        dndStartTime = preferences.getLong("dndTimerStart", 0);

        lastFailedAttemptTime = preferences.getLong("lastStartAttemptBlockedAt", 0);
        failedAttemptCount = preferences.getInt("lastStartAttemptBlockedCount", 0);
        KarzUtils.logToFile(Log.INFO, "KarzService", "Reading dndTimerStart. Last modified: " + ((System.currentTimeMillis() - dndStartTime) / 1000) + "sec");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        KarzUtils.log(Log.WARN, "KarzService", "onLowMemory!");
    }

    /**
     * Saves the timers and counters and marks the recorder not alive, so a restarted service
     * reloads consistent state.
     */
    @Override
    public void onDestroy() {
        KarzUtils.log(Log.WARN, "KarzService", "Service is down!");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        setRecorderAlive(false);
        saveDndTimer();
        saveStartAttemptState();
        if (overlayView != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
        }
        Answers.getInstance().logCustom(new CustomEvent("ServiceIsDown").putCustomAttribute("UserName", ParseHelper.getUserName()));
        super.onDestroy();
    }

    /**
     * Synchronized with setRecorder, which is called on StartRecordingTask's background thread.
     */
    public synchronized TripRecorder getRecorder() {
        return recorder;
    }

    private synchronized void setRecorder(TripRecorder r) {
        recorder = r;
    }

    /**
     * Returns a new array on each call; checkPrerequisites filters it down to the permissions
     * still denied.
     */
    public static String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    }

    /**
     * A single receiver per service instance, so registering in startTrip and unregistering in
     * endTrip or after a failed start act on the same object.
     */
    public BroadcastReceiver gpsStateReceiver = new GpsStateReceiver(this);

}
