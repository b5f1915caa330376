package io.elnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.parse.ParseObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.elnenia.Utils.CoarseLocationActivity;
import io.elnenia.Utils.KarzService;

/** Driving detection and the auto start prompt, with Robolectric playing the phone. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest extends ServerTestBase {
    private static final int CAR = DetectedActivity.IN_VEHICLE;
    private final List<String> sent = new ArrayList<>();   // messages to the service
    private final BroadcastReceiver toService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            sent.add(i.getStringExtra("message"));
        }
    };
    private ServiceController<KarzService> controller;
    private Intent prompt;   // the prompt as the service started it

    @Before
    public void phone() {
        // The phone's notification sound, which the prompt's alarm plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        LocalBroadcastManager.getInstance(app()).registerReceiver(toService, new IntentFilter("my-event-FromActivity"));
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(toService);
        stopService();
        waitFor(() -> !AutoStartActitivity.isCreated());
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the service (it saves its state), so that a test can set what a restart finds. */
    private void stopService() {
        if (controller != null) controller.destroy();
        controller = null;
    }

    private KarzService service(int mode) {
        stopService();
        prefs().edit().putInt("autoStart", mode).commit();
        controller = Robolectric.buildService(KarzService.class).create();
        return controller.get();
    }

    /** The phone reports a detected activity to the service, n times; true if the last opened the prompt. */
    private boolean detect(int type, int confidence, int n) {
        for (int i = 0; i < n; i++) {
            Intent update = new ActivityRecognitionResult(new DetectedActivity(type, confidence), System.currentTimeMillis(),
                    SystemClock.elapsedRealtime()).putInto(new Intent(app(), KarzService.class).setAction("action.RecognitionUpdate"));
            controller.get().onStartCommand(update, 0, 1);
            idle();
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null) {
                assertEquals(AutoStartActitivity.class.getName(), started.getComponent().getClassName());
                assertEquals("prompt only on the last update", n - 1, i);
                prompt = started;
                return true;
            }
        }
        return false;
    }

    private AutoStartActitivity openPrompt() {
        return Robolectric.buildActivity(AutoStartActitivity.class, prompt).setup().get();
    }

    /** Mode 1 (two in-vehicle updates at 75 %) opens the prompt, and the phone shows it. */
    private AutoStartActitivity drivingPrompt() {
        service(1);
        assertTrue(detect(CAR, 95, 2));
        return openPrompt();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void gps(boolean on) {
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static Notification notification(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Lets the service's wake lock (countdown + 7 s) run out, so only the rule under test can block a prompt. */
    private static void wakeLockTimesOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
    }

    /** The next screen the activity opened for a result (request code 20), skipping plain starts. */
    private static Intent startedForResult(Activity a) throws Exception {
        ShadowActivity.IntentForResult[] r = {null};
        waitFor(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null && r[0].requestCode == 20);
        return r[0].intent;
    }

    @Test
    public void drivingOpensThePromptOnceWithCountdownNotificationAndAlarm() throws Exception {
        service(1);
        assertTrue(detect(CAR, 95, 2));
        assertFalse("pending prompt", detect(CAR, 95, 1));
        AutoStartActitivity a = openPrompt();
        assertNotNull(notification(10));
        assertEquals(500, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
        Button driver = a.findViewById(R.id.i_am_driver);
        waitFor(() -> driver.getText().toString().matches(a.getString(R.string.i_am_the_driver) + " \\(0\\d\\)"));
        wakeLockTimesOut();
        assertFalse("prompt is up", detect(CAR, 95, 2));
        click(a, R.id.not_driver);
        waitFor(() -> !AutoStartActitivity.isCreated());
        assertNull(notification(10));
    }

    @Test
    public void modeRulesWindowConfidenceMusicAndCall() throws Exception {
        service(1);
        assertTrue(detect(CAR, 75, 2));
        service(2);
        assertTrue(detect(CAR, 80, 3));
        service(3);
        assertFalse(detect(CAR, 89, 4));
        service(4);
        assertTrue(detect(DetectedActivity.ON_FOOT, 10, 2));
        shadowOf(app().getSystemService(AudioManager.class)).setIsMusicActive(true);
        service(4);
        assertFalse("music playing", detect(CAR, 95, 3));
        shadowOf(app().getSystemService(AudioManager.class)).setIsMusicActive(false);
        service(4);
        shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse("in a call", detect(CAR, 95, 3));
    }

    /** A GPS fix without speed, accurate to 10 m, 5 s after the previous one. */
    private static void fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setAccuracy(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        l.setTime(SystemClock.elapsedRealtime());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
    }

    @Test
    public void speedMeasuredFromLocationDecides() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service(1);
        assertFalse("speed pending", detect(CAR, 95, 3));
        fix(32.0);
        fix(32.00009);   // 10 m in 5 s: 2 m/s
        assertFalse("low speed", detect(CAR, 95, 1));
        fix(32.001);     // 100 m in 5 s: 20 m/s
        assertTrue(detect(CAR, 95, 1));
    }

    @Test
    public void iAmTheDriverWithGpsSendsAutoStartToTheService() throws Exception {
        AutoStartActitivity a = drivingPrompt();
        click(a, R.id.i_am_driver);
        assertEquals(List.of("Auto-Start"), sent);
        assertTrue(a.isFinishing());
        // The service took it as an auto start: without permissions it only posts a notice, and backs off.
        Intent perms = shadowOf(notification(5).contentIntent).getSavedIntent();
        assertTrue(perms.getBooleanExtra("autoStart", false));
        assertEquals(1, prefs().getInt("lastStartAttemptBlockedCount", 0));
        waitFor(() -> !AutoStartActitivity.isCreated());
        wakeLockTimesOut();
        assertFalse("backoff after a failed start", detect(CAR, 95, 1));
    }

    @Test
    public void noPromptWhileRecording() throws Exception {
        // The trip that "I am the driver" starts needs a user with a driver, permissions and sensors.
        ParseObject driver = new ParseObject("Driver");
        driver.put("owner", signUpUser());
        driver.put("name", "Dana");
        driver.save();
        // No speed measuring, which would hold the prompt back once location is granted.
        prefs().edit().putString("lastDriverChosen", "Dana").putBoolean("autoStartMoveMent", false).commit();
        addSensors(MOTION_SENSORS);
        shadowOf(app()).grantPermissions(KarzService.getRequiredPermissions());
        click(drivingPrompt(), R.id.i_am_driver);
        KarzService s = controller.get();
        waitFor(() -> s.getRecorder() != null && s.getRecorder().isRunning());
        waitFor(() -> !AutoStartActitivity.isCreated());
        wakeLockTimesOut();
        assertFalse("recording", detect(CAR, 95, 2));
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("my-event-FromActivity").putExtra("message", "Stop"));
        waitFor(() -> !s.getRecorder().isRunning());
    }

    @Test
    public void iAmTheDriverWithGpsOffAsksForSettingsThenStarts() throws Exception {
        gps(false);
        AutoStartActitivity a = drivingPrompt();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(a, R.id.i_am_driver);
        Intent settings = startedForResult(a);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertTrue(sent.isEmpty());
        gps(true);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of("Auto-Start"), sent);
        assertTrue(a.isFinishing());
        assertFalse("location check released", ((CoarseLocationActivity) ReflectionHelpers.getField(a, "locationTask")).isConnected());
    }

    @Test
    public void trackingAskedWithGpsUsesGpsEvenWhileItIsOff() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(false);
        CoarseLocationActivity tracker = new CoarseLocationActivity(service(1), true, false);
        tracker.startTracking();
        assertFalse(shadowOf(app().getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        tracker.stopTracking();
    }

    @Test
    public void countdownReachingZeroSendsAutoStart() throws Exception {
        AutoStartActitivity a = drivingPrompt();
        waitFor(() -> !AutoStartActitivity.isCreated());
        assertEquals(List.of("Auto-Start"), sent);
        assertTrue(a.isFinishing());
        assertNotNull(notification(5));
    }

    @Test
    public void answerInPromptRecreatedDuringCountdownStopsIt() throws Exception {
        service(1);
        assertTrue(detect(CAR, 95, 2));
        ActivityController<AutoStartActitivity> turned = Robolectric.buildActivity(AutoStartActitivity.class, prompt).setup().recreate();
        click(turned.get(), R.id.not_driver);
        waitFor(() -> !AutoStartActitivity.isCreated());
        assertEquals(List.of("notDriving"), sent);
    }

    @Test
    public void notTheDriverStartsTheQuietPeriod() throws Exception {
        click(drivingPrompt(), R.id.not_driver);
        assertEquals(List.of("notDriving"), sent);
        waitFor(() -> !AutoStartActitivity.isCreated());
        wakeLockTimesOut();
        assertFalse("quiet period", detect(CAR, 95, 2));
        stopService();
        prefs().edit().putLong("dndTimerStart", System.currentTimeMillis() - 601000).commit();
        service(1);
        assertTrue("quiet period over", detect(CAR, 95, 2));
    }

    @Test
    public void backoffGrowsWithFailuresAndEndsInQuietPeriod() throws Exception {
        prefs().edit().putInt("lastStartAttemptBlockedCount", 2)
                .putLong("lastStartAttemptBlockedAt", System.currentTimeMillis() - 30000).commit();
        service(1);
        assertFalse("2 failures wait 40 s", detect(CAR, 95, 2));
        stopService();
        prefs().edit().putInt("lastStartAttemptBlockedCount", 4).commit();
        service(1);
        assertFalse("over 3 failures", detect(CAR, 95, 2));
        assertEquals(0, prefs().getInt("lastStartAttemptBlockedCount", -1));
        assertTrue(System.currentTimeMillis() - prefs().getLong("dndTimerStart", 0) < 5000);
    }

    @Test
    public void notInVehicleReportsOrOffersMovementChecking() throws Exception {
        prefs().edit().putBoolean("autoStartMoveMent", true).commit();
        AutoStartActitivity a = drivingPrompt();
        click(a, R.id.not_in_vehicle_button);
        assertEquals(List.of("notDriving"), sent);
        assertEquals(a.getString(R.string.false_detection_report_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        waitFor(() -> !AutoStartActitivity.isCreated());

        prefs().edit().putBoolean("autoStartMoveMent", false).commit();
        sent.clear();
        AutoStartActitivity b = openPrompt();
        click(b, R.id.not_in_vehicle_button);
        Intent util = startedForResult(b);
        assertEquals(KarzLocationUtilCoarseActivity.class.getName(), util.getComponent().getClassName());
        shadowOf(b).receiveResult(util, Activity.RESULT_OK, null);
        idle();
        assertTrue(prefs().getBoolean("autoStartMoveMent", false));
        assertEquals(b.getString(R.string.driver_accepted_settings), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("notDriving", "autoStartRefresh"), sent);
        assertTrue(b.isFinishing());
    }

    @Test
    public void settingsActivitiesHandTheAnswerBack() throws Exception {
        // Movement checking with location off: the service's check posts the settings request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(false);
        service(1);
        detect(CAR, 95, 1);
        waitFor(() -> notification(11) != null);
        Intent reqIntent = shadowOf(notification(11).contentIntent).getSavedIntent();
        LocSettingsReqActivity req = Robolectric.buildActivity(LocSettingsReqActivity.class, reqIntent).setup().get();
        Intent utilIntent = startedForResult(req);
        KarzLocationUtilCoarseActivity util = Robolectric.buildActivity(KarzLocationUtilCoarseActivity.class, utilIntent).setup().get();
        Intent settings = startedForResult(util);
        shadowOf(util).receiveResult(settings, Activity.RESULT_CANCELED, null);   // refused
        assertTrue(util.isFinishing());
        shadowOf(req).receiveResult(utilIntent, shadowOf(util).getResultCode(), null);
        idle();
        assertTrue(req.isFinishing());
        assertFalse(prefs().getBoolean("autoStartMoveMent", true));
        assertEquals(req.getString(R.string.driver_deny_settings), ShadowToast.getTextOfLatestToast());
        assertTrue(sent.contains("autoStartRefresh"));

        // GPS needed (a failed auto start) and already on: the answer comes back at once.
        gps(true);
        prefs().edit().putBoolean("autoStartMoveMent", true).commit();
        req = Robolectric.buildActivity(LocSettingsReqActivity.class,
                new Intent(app(), LocSettingsReqActivity.class).putExtra("needGPS", true)).setup().get();
        utilIntent = startedForResult(req);
        KarzLocationUtilCoarseActivity ok = Robolectric.buildActivity(KarzLocationUtilCoarseActivity.class, utilIntent).setup().get();
        waitFor(ok::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        int toasts = ShadowToast.shownToastCount();
        shadowOf(req).receiveResult(utilIntent, shadowOf(ok).getResultCode(), null);
        assertTrue(req.isFinishing());
        req = Robolectric.buildActivity(LocSettingsReqActivity.class, reqIntent.putExtra("needGPS", true)).setup().get();
        shadowOf(req).receiveResult(startedForResult(req), Activity.RESULT_CANCELED, null);
        assertTrue(req.isFinishing());
        assertTrue("refusing when GPS was needed keeps movement checking", prefs().getBoolean("autoStartMoveMent", false));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
