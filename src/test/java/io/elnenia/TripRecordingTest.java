/*
 * Exercises KarzService's trip recording end to end against the server: starting and stopping
 * trips, sensor and location samples, the foreground notification, the data fragments and their
 * upload, the automatic stops and failed starts. Tests talk to the service only through local
 * broadcasts. send() posts a message on my-event-FromActivity, and the receiver collects what
 * comes back on my-event-FromService into events and data. Each test that uses the service calls
 * startService() first, which grants permissions, adds sensors, turns GPS on, signs up a user with
 * a chosen driver and creates the service; stopService() destroys it after every test. Results are
 * read back as Trip and TripData rows and as files in the app directory.
 */
package io.elnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import io.elnenia.Utils.BaseLocationActivity;
import io.elnenia.Utils.KarzService;
import io.elnenia.Utils.KarzUtils;

/** KarzService records trips; fixes reach BaseLocationActivity through the Play services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TripRecordingTest extends ServerTestBase {

    /**
     * Every message from the service in arrival order; start() and the tests clear it before a new
     * wait, so contains() sees only new messages.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the last data string for each message; a repeated message overwrites its earlier
     * value, so entries such as tvSpeed always hold the newest reading.
     */
    private final Map<String, String> data = new HashMap<>();
    private final LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    private final SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent.getStringExtra("message"));
            data.put(intent.getStringExtra("message"), intent.getStringExtra("data"));
        }
    };
    private ServiceController<KarzService> controller;
    private KarzService service;
    private ParseUser user;
    private ParseObject driver;

    @Test
    public void recordsTripFromStartToStop() throws Exception {
        startService(true);
        long before = System.currentTimeMillis();
        start();
        ParseObject trip = lastTrip();
        assertEquals(driver.getObjectId(), trip.getParseObject("onBehalf").getObjectId());
        // startAt must lie between the clock readings taken before and after the start, so it is a
        // wall-clock time in milliseconds.
        assertTrue(trip.getLong("startAt") >= before && trip.getLong("startAt") <= System.currentTimeMillis());
        assertEquals(Build.MODEL + " " + Build.VERSION.RELEASE, trip.getString("device"));
        // Starting a trip creates the three default CSV files in the app directory straight away.
        for (String name : new String[]{"defaultGYRO.csv", "defaultLACC.csv", "defaultLOC.csv"}) {
            assertTrue(name, new File(KarzUtils.getAppDir(), name).exists());
        }
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        // The foreground notification carries a stop action whose pending intent holds
        // action.stop; the next test replays that intent.
        Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(app().getString(R.string.stoptrip), stop.title);
        assertEquals("action.stop", shadowOf(stop.actionIntent).getSavedIntent().getAction());

        sense(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        // Linear acceleration and gyroscope get exactly one sample each here, which the line
        // counts below rely on.
        sense(Sensor.TYPE_LINEAR_ACCELERATION, 1, 2, 3);
        sense(Sensor.TYPE_GYROSCOPE, 0.1f, 0.2f, 0.3f);
        sense(Sensor.TYPE_AMBIENT_TEMPERATURE, 21.4f);
        fix(32.0, 34.8, 15);
        // Speed is given in metres per second: 15 times 3.6 gives the 54.0 shown.
        assertEquals("54.0", data.get("tvSpeed"));
        fix(32.001, 34.8, 15);
        // The second fix lies 0.001 degree of latitude further, roughly 110 m, and that appears as
        // the distance.
        assertEquals("110.0 m", data.get("tvDistance"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one more second the trip time reads as minutes and seconds below ten minutes; it
        // is matched by pattern because the exact seconds depend on how many clock steps ran.
        assertTrue(data.get("tvTime").matches("0:0\\d:\\d\\d"));

        // The 30 s rollover reads System.currentTimeMillis, which a test cannot advance: age the fragment instead.
        Object fragment = field(service.getRecorder().getSession(), "sensorReader");
        Field startTime = fragment.getClass().getDeclaredField("startTime");
        startTime.setAccessible(true);
        // Moving the fragment's start back by 31000 ms puts it past 30 s, so the next fix closes
        // fragment 1 and opens fragment 2.
        startTime.setLong(fragment, startTime.getLong(fragment) - 31000);
        fix(32.002, 34.8, 15);
        send("Stop");
        // Stop must post recorderIsOff, end the Trip row, upload the last fragment and leave the
        // foreground.
        assertEnded();
        assertTrue(shadowOf(service).isForegroundStopped());

        // Two fragments in sequence order: the aged one and the one opened by the third fix.
        List<ParseObject> parts = fragments(trip, 2);
        assertEquals(1, parts.get(0).getInt("sequence"));
        // The 21.4 degrees sent earlier comes back as 21 through getInt.
        assertEquals(21, parts.get(0).getInt("temperature"));
        Map<String, String> first = unzip(parts.get(0).getParseFile("Data").getData());
        // Entries inside the zip are named by sequence number, and each line count is one more
        // than the samples sent: 2 fixes, 1 acceleration event and 1 gyroscope event in fragment
        // 1.
        assertEquals(3, lines(first.get("1.LOC.csv")));
        assertTrue(first.get("1.LOC.csv").contains(",32.0,34.8,"));
        assertEquals(2, lines(first.get("1.LACC.csv")));
        assertEquals(2, lines(first.get("1.GYRO.csv")));
        Map<String, String> second = unzip(parts.get(1).getParseFile("Data").getData());
        assertTrue(second.get("2.LOC.csv").contains(",32.002,34.8,"));
        // Once uploaded, the fragment's zip is gone from the phone.
        assertFalse(new File(KarzUtils.getAppDir(), "1.fragment.zip").exists());

        // data.zip holds the whole trip: all 3 fixes, giving 4 lines for LOC, while the two motion
        // files stay at 2.
        Map<String, String> whole = unzip(Files.readAllBytes(new File(KarzUtils.getAppDir(), "data.zip").toPath()));
        assertEquals(4, lines(whole.get("defaultLOC.csv")));
        assertEquals(2, lines(whole.get("defaultLACC.csv")));
        assertEquals(2, lines(whole.get("defaultGYRO.csv")));
    }

    @Test
    public void stopActionGpsOffAndNoMovementEndTheTrip() throws Exception {
        startService(true);
        start();
        Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
        // The stop action's saved intent is handed to onStartCommand, as the system would deliver
        // it from the notification.
        service.onStartCommand(shadowOf(stop.actionIntent).getSavedIntent(), 0, 2);
        assertEnded();

        start();
        // Turning GPS off mid-trip ends the trip and posts notification 3; GPS is turned back on
        // so the next start can pass its check.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEnded();
        assertNotNull(shadowOf(notifications()).getNotification(3));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        start();
        // The stop's background work may finish before the main thread goes on, as on a phone.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        fix(32.0, 34.8, 0);
        // Two still fixes with speed 0 lie more than the no-move timeout apart. With a timeout of
        // T seconds the gap is T+2 s, T+1 from advanceBy and 1 from the second fix's own step, and
        // this ends the trip and posts notification 2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(service.getNoMoveTimeout() + 1));
        fix(32.0, 34.8, 0);
        assertEnded();
        assertNotNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void fragmentThatCannotBeZippedOrUploadedStaysOnThePhone() throws Exception {
        startService(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the fragment's upload is done when the stop is
        start();
        File zip = new File(KarzUtils.getAppDir(), "1.fragment.zip");
        assertTrue(zip.mkdir()); // no zip can be written over a directory
        send("Stop");
        waitFor(() -> events.contains("recorderIsOff"));
        // The failed zip leaves the fragment's CSV on the phone.
        assertTrue(new File(KarzUtils.getAppDir(), "1.LOC.csv").exists());
        // Removing the directory lets the next trip write its zip; the first fragment of a new
        // trip is numbered 1 again.
        assertTrue(zip.delete());

        start();
        ParseUser.logOut(); // the server takes files from signed-in users only
        send("Stop");
        waitFor(() -> events.contains("recorderIsOff"));
        // With the upload refused, the zip stays on the phone as a file.
        assertTrue(zip.isFile());
    }

    @Test
    public void sensorReadingsWithTheSameValuesAreEqual() {
        // Two separate readings with the same field values must be equal and hash alike, so they
        // act as one key in hash-based collections.
        SensorReading a = new SensorReading(), b = new SensorReading();
        a.yaw = b.yaw = 0.5;
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    @Test
    public void failedStartBroadcastsAndCountsTowardBackoff() throws Exception {
        // Without permissions the start fails, opens PermsReqActivity from the application context
        // and raises the blocked-start count to 1.
        startService(false);
        send("Start");
        waitFor(() -> events.contains("recorderIsOnFailed"));
        assertEquals(PermsReqActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs().getInt("lastStartAttemptBlockedCount", 0));

        events.clear();
        shadowOf(app()).grantPermissions(KarzService.getRequiredPermissions());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With permissions granted but GPS off, an auto-start also fails, posts notification 3 and
        // raises the count to 2, and no Trip row is written.
        send("Auto-Start");
        waitFor(() -> events.contains("recorderIsOnFailed"));
        assertNotNull(shadowOf(notifications()).getNotification(3));
        assertEquals(2, prefs().getInt("lastStartAttemptBlockedCount", 0));
        assertEquals(0, new ParseQuery<>("Trip").whereEqualTo("user", user.getUsername()).count());

        // The prerequisites pass but the trip's file cannot be opened: the service undoes the start.
        events.clear();
        // A directory in the place of defaultGYRO.csv makes that file impossible to open.
        assertTrue(new File(KarzUtils.getAppDir(), "defaultGYRO.csv").mkdirs());
        send("Start");
        waitFor(() -> events.contains("recorderIsOnFailed"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The undone start also leaves the foreground and unregisters the GPS receiver again.
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver == service.gpsStateReceiver));
        // Two more seconds pass without a tvTime message, so the trip timer was not left running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("no trip time", events.contains("tvTime"));
    }

    @Test
    public void resolvableLocationFailureInTheServiceIsReported() throws Exception {
        startService(true);
        BaseLocationActivity tracker = new BaseLocationActivity(service);
        // A failure result carrying a pending intent is delivered before tracking starts, and
        // startTracking must not connect afterwards.
        tracker.onConnectionFailed(new ConnectionResult(6, PendingIntent.getActivity(app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)));
        tracker.startTracking();
        assertFalse("no connecting after a failure", tracker.isConnected());
        tracker.stopTracking();
    }

    /**
     * Permissions, sensors and GPS are set before the service is created. A driver named Dana is
     * saved and chosen in the preferences so that new trips point at it through onBehalf.
     */
    private void startService(boolean granted) throws Exception {
        if (granted) {
            shadowOf(app()).grantPermissions(KarzService.getRequiredPermissions());
        }
        addSensors(MOTION_SENSORS);
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        user = signUpUser();
        driver = new ParseObject("Driver");
        driver.put("owner", user);
        driver.put("name", "Dana");
        driver.save();
        prefs().edit().putString("lastDriverChosen", "Dana").commit();
        // create() runs only onCreate; a trip begins later, when a Start message arrives.
        controller = Robolectric.buildService(KarzService.class).create();
        service = controller.get();
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter("my-event-FromService"));
    }

    /** The service and its receiver go with the test. */
    @After
    public void stopService() {
        // controller is null in tests that never start the service.
        if (controller != null) controller.destroy();
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
    }

    private void start() throws Exception {
        // Old events are cleared first, so the wait sees this start's recorderIsOn and not an
        // earlier one.
        events.clear();
        send("Start");
        waitFor(() -> events.contains("recorderIsOn"));
    }

    private void send(String message) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("my-event-FromActivity").putExtra("message", message));
        // Idling runs the broadcast receivers, so the service has handled the message when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sense(int type, float... values) {
        // Looks up the default sensor of that type, which startService added, and hands the event
        // to every listener registered for it.
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    private void fix(double latitude, double longitude, float speed) {
        // Each fix first moves the clock on by a second, so consecutive fixes carry different
        // times and elapsed-realtime stamps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ParseObject lastTrip() throws Exception {
        // Takes the user's newest trip by startAt, so after several starts in one test it is the
        // latest one.
        return new ParseQuery<>("Trip").whereEqualTo("user", user.getUsername()).orderByDescending("startAt").getFirst();
    }

    /** The stop's broadcast, the Trip row's end, and its last fragment uploaded with a file. */
    private void assertEnded() throws Exception {
        waitFor(() -> events.contains("recorderIsOff"));
        ParseObject trip = lastTrip();
        long length = trip.getLong("endAt") - trip.getLong("startAt");
        assertTrue(length > 0);
        // sessionLength is in seconds and may differ from the millisecond span by up to 1: a span
        // of 2500 ms passes with 2 or 3.
        assertEquals(length / 1000.0, trip.getLong("sessionLength"), 1);
        assertNotNull(fragments(trip, 0).get(0).getParseFile("Data").getUrl());
    }

    private List<ParseObject> fragments(ParseObject trip, int count) throws Exception {
        ParseQuery<ParseObject> query = new ParseQuery<>("TripData").whereEqualTo("owner", trip).orderByAscending("sequence");
        // Waits until at least count rows exist, or one row when count is 0; when a count is
        // given, exactly that many must then be found.
        waitFor(() -> query.count() >= Math.max(count, 1));
        List<ParseObject> found = query.find();
        assertTrue(count == 0 || found.size() == count);
        return found;
    }

    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        // Each entry is read to its end as UTF-8 and stored under its name; a repeated name keeps
        // the last entry.
        for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
            entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return entries;
    }

    private static int lines(String text) {
        // split drops trailing empty strings, so a final newline is not counted, and an empty text
        // still gives 1.
        return text.split("\n").length;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at inherited fields.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private android.content.SharedPreferences prefs() {
        return app().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }
}
