/*
 * Drives MainActivity and PermsReqActivity through Robolectric against the local Parse server.
 * Each test signs up a user and saves Driver rows, opens screens with open or startMain, and acts
 * on views and dialogs. It then checks toasts, stored preferences, started intents and the local
 * broadcasts passed between the screen and KarzService. Every controller opened, service created
 * and receiver registered is kept in the instance fields, and closeScreens destroys or unregisters
 * them after each test. JUnit runs that method before the base class's resetParse, so receivers
 * are unregistered from the same broadcast manager that registered them. Helpers idle the main
 * looper after each action, because dialogs, toasts and broadcasts are posted to it rather than
 * delivered at once.
 */
package io.elnenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseConfig;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import io.elnenia.Utils.KarzService;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/** The main screen with its listeners, and PermsReqActivity, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {

    /**
     * The permission tests pass grant results with two entries, matched to this array by position.
     */
    private static final String[] PERMS = KarzService.getRequiredPermissions();
    /**
     * Every controller built through open, destroyed after the test so no activity carries into
     * the next.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Receivers registered by listen; each one is unregistered after the test.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Set only by tests that need the service, and null otherwise, which closeScreens checks. A
     * test that destroys it early sets it back to null so it is not destroyed twice.
     */
    private ServiceController<KarzService> service;

    @Before
    public void realSpinner() {
        // Robolectric's default spinner fires setSelection(-1) as a selection; a phone picks item 0.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void closeScreens() {
        // Clears the property set before each test, so nothing else run in this JVM picks up the
        // real spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // LocalBroadcastManager outlives a test: unregister what this one registered.
        screens.forEach(ActivityController::destroy);
        if (service != null) {
            service.destroy();
        }
        // Must run before the base class nulls the broadcast manager's instance, or getInstance
        // would hand back a new manager that never held these receivers.
        receivers.forEach(LocalBroadcastManager.getInstance(app())::unregisterReceiver);
    }

    /** Records the local broadcasts of an action: message to data, in order. */
    private Map<String, String> listen(String action) {
        // A LinkedHashMap keeps keys in first-arrival order, which the permission test compares as
        // a list; a repeated message replaces its data but keeps its first position.
        Map<String, String> sent = new LinkedHashMap<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.put(intent.getStringExtra("message"), intent.getStringExtra("data"));
            }
        };
        // Kept so closeScreens can unregister it.
        receivers.add(r);
        LocalBroadcastManager.getInstance(app()).registerReceiver(r, new IntentFilter(action));
        return sent;
    }

    /**
     * Runs only the main-looper tasks already due; the trip test uses idleFor when time has to
     * move on.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * The preferences file named after MainActivity, where the tests expect lastDriverChosen and
     * recorderAlive to be stored.
     */
    private static SharedPreferences prefs() { return app().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE); }
    private static String str(int id) { return app().getString(id); }
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * save() blocks until the server has the row, so a screen opened afterwards finds the driver
     * when it queries.
     */
    private static void driver(ParseUser owner, String name, int eval) throws Exception {
        ParseObject d = new ParseObject("Driver");
        d.put("owner", owner);
        d.put("name", name);
        d.put("eval", eval);
        d.save();
    }

    private static LocationManager locations() { return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE); }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // The controller is recorded before setup, so closeScreens destroys it even if setup
        // fails.
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        screens.add(c);
        // setup takes the activity through create, start and resume; idling afterwards lets work
        // the screen posted (dialogs, toasts) run before the test looks.
        c.setup();
        idle();
        return c.get();
    }

    private MainActivity startMain() {
        // Motion sensors and GPS on are the two conditions that, as the last test shows, otherwise
        // block the screen with a dialog.
        addSensors(MOTION_SENSORS);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return open(MainActivity.class, null);
    }

    private static AlertDialog click(View view) {
        view.performClick();
        idle();
        // Returns the newest alert dialog seen so far, which is an older one if the click opened
        // none; callers use it only where a dialog is expected.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static Intent opened(Class<?> screen, Intent started) {
        // A null intent, meaning nothing was started, fails the test on the dereference.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void spinnerListsDriversPreselectsLastAndSavesChoice() throws Exception {
        ParseUser user = signUpUser();
        driver(user, "Ann", 71);
        driver(user, "Bob", 85);
        // Stored before the screen opens, so the screen must preselect Bob from this value rather
        // than take position 0.
        prefs().edit().putString("lastDriverChosen", "Bob").commit();
        MainActivity a = startMain();

        Spinner spinner = a.findViewById(R.id.driver_spinner);
        assertEquals(2, spinner.getCount());
        assertEquals("Bob", spinner.getSelectedItem());
        // The grade text shows the selected driver's eval, 85 for Bob.
        assertEquals("85", text(a, R.id.grade_or_speed_text));

        // Picks Ann's position whichever order the server returned, 0 or 1.
        spinner.setSelection("Ann".equals(spinner.getItemAtPosition(0)) ? 0 : 1);
        idle();
        assertEquals("Ann", spinner.getSelectedItem());
        // Selecting a driver both stores the choice and updates the grade, 71 for Ann.
        assertEquals("Ann", prefs().getString("lastDriverChosen", null));
        assertEquals("71", text(a, R.id.grade_or_speed_text));
        // Whatever order the server lists them in, one of the two preselections is not position 0.
        MainActivity again = open(MainActivity.class, null);
        assertEquals("Ann", ((Spinner) again.findViewById(R.id.driver_spinner)).getSelectedItem());
        assertEquals("71", text(again, R.id.grade_or_speed_text));
    }

    private static void addDriver(MainActivity a, String name) {
        // The add button opens a dialog with a text field; the positive button submits whatever
        // was typed.
        AlertDialog dialog = click(a.findViewById(R.id.add_driver_button));
        ((EditText) dialog.findViewById(R.id.add_driver_edit_text)).setText(name);
        press(dialog, BUTTON_POSITIVE);
    }

    @Test
    public void addDriverSavesNewNameAndRejectsEmptyOrExisting() throws Exception {
        ParseUser user = signUpUser();
        driver(user, "Ann", 71);
        MainActivity a = startMain();
        Spinner spinner = a.findViewById(R.id.driver_spinner);
        // Counts only this user's drivers, so rows left by other tests do not change the numbers.
        ParseQuery<ParseObject> mine = new ParseQuery<>("Driver").whereEqualTo("owner", user);

        // The padded name is expected to arrive in the spinner trimmed, as "Carl".
        addDriver(a, " Carl ");
        // The save runs in the background, so the spinner grows only once the looper delivers its
        // result.
        waitFor(() -> spinner.getCount() == 2);
        assertTrue("Carl".equals(spinner.getItemAtPosition(0)) || "Carl".equals(spinner.getItemAtPosition(1)));
        assertEquals(2, mine.count());

        for (String bad : new String[]{"   ", "Ann"}) {
            // Cleared each round, so a missing toast cannot be masked by the one from the previous
            // attempt.
            ShadowToast.reset();
            addDriver(a, bad);
            assertEquals(str(R.string.bad_driver), ShadowToast.getTextOfLatestToast());
        }
        // Still two rows: neither the blank name nor the existing one was saved.
        assertEquals(2, mine.count());
    }

    private static void fix(double lat, long nanos) {
        // A GPS fix at a fixed longitude, 5 m accuracy and 10 m/s speed; the caller sets the
        // elapsed-realtime stamp so consecutive fixes are one second apart.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(34.8);
        l.setAccuracy(5);
        l.setSpeed(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(nanos);
        shadowOf(locations()).simulateLocation(l);
        idle();
    }

    @Test
    public void playStartsAndStopsTripAndDashboardShowsServiceEvents() throws Exception {
        driver(signUpUser(), "Ann", 71);
        // Granted up front, unlike the permission test, so pressing play starts the trip.
        shadowOf(app()).grantPermissions(PERMS);
        MainActivity a = startMain();
        // Created directly, so the service is running to answer the screen's start request.
        service = Robolectric.buildService(KarzService.class).create();
        // The service's broadcasts to the screen; recorderIsOn and recorderIsOff are the keys the
        // waits watch for.
        Map<String, String> sent = listen("my-event-FromService");

        a.findViewById(R.id.play_button).performClick();
        waitFor(() -> sent.containsKey("recorderIsOn"));
        assertEquals(str(R.string.trip_started), ShadowToast.getTextOfLatestToast());
        // While recording, the label switches from grade to speed, the driver can't be changed,
        // and the car and road images are animated.
        assertEquals(str(R.string.main_speed_km), text(a, R.id.grade_or_speed_label));
        assertFalse(a.findViewById(R.id.driver_spinner).isEnabled());
        assertNotNull(a.findViewById(R.id.car_image).getAnimation());
        assertNotNull(a.findViewById(R.id.lines_image).getAnimation());

        // The service's own broadcasts: speed and distance per fix, the elapsed time every second.
        String[] before = {text(a, R.id.distance_text), text(a, R.id.time_text)};
        // Fix times are set relative to the current elapsed realtime, so the two fixes sit 1 s and
        // 2 s after it.
        long t = SystemClock.elapsedRealtimeNanos();
        fix(32.0, t + 1_000_000_000L);
        fix(32.001, t + 2_000_000_000L); // 111 m on
        Thread.sleep(1100); // the trip time is wall-clock time
        // Advancing the looper three seconds lets the service's per-second timer post new elapsed
        // times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 36 is 10 m/s times 3.6, the speed in km/h.
        assertEquals(36, Float.parseFloat(sent.get("tvSpeed")), 0); // 10 m/s
        assertNotEquals(before[0], sent.get("tvDistance"));
        assertNotEquals(before[1], sent.get("tvTime"));
        // The screen shows exactly the strings the service last sent.
        assertEquals(sent.get("tvSpeed"), text(a, R.id.grade_or_speed_text));
        assertEquals(sent.get("tvDistance"), text(a, R.id.distance_text));
        assertEquals(sent.get("tvTime"), text(a, R.id.time_text));

        a.findViewById(R.id.play_button).performClick();
        waitFor(() -> sent.containsKey("recorderIsOff"));
        // The default of true makes a missing value fail; stopping must store false.
        assertFalse(prefs().getBoolean("recorderAlive", true));
        assertEquals(str(R.string.main_grade), text(a, R.id.grade_or_speed_label));
        // After stopping, the label goes back to grade and shows Ann's 71, and the spinner is
        // enabled again.
        assertEquals("71", text(a, R.id.grade_or_speed_text));
        assertTrue(a.findViewById(R.id.driver_spinner).isEnabled());
        assertNull(a.findViewById(R.id.car_image).getAnimation());
    }

    @Test
    public void missingPermsFailStartAndPermsReqSendsAskedStartOrRefuses() throws Exception {
        driver(signUpUser(), "Ann", 71);
        // No permissions are granted here, so pressing play fails.
        MainActivity a = startMain();
        service = Robolectric.buildService(KarzService.class).create();

        a.findViewById(R.id.play_button).performClick();
        idle();
        assertEquals(str(R.string.trip_start_failed), ShadowToast.getTextOfLatestToast());
        // The failure also starts PermsReqActivity; its intent is kept and reused for both the
        // refused and the granted request.
        Intent ask = opened(PermsReqActivity.class, shadowOf(app()).getNextStartedActivity());
        service.destroy();
        // Destroyed and cleared by hand so closeScreens does not destroy it again.
        service = null;
        // The screen-to-service broadcasts that PermsReqActivity sends once permissions are in
        // place.
        Map<String, String> starts = listen("my-event-FromActivity");

        PermsReqActivity refused = open(PermsReqActivity.class, ask);
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        // The request must ask for exactly the service's permissions, in the same order.
        assertEquals(List.of(PERMS), List.of(request.requestedPermissions));
        // One denial is enough: the screen shows no_perms, closes, and broadcasts nothing.
        refused.onRequestPermissionsResult(request.requestCode, PERMS, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        idle();
        assertEquals(str(R.string.no_perms), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        assertTrue(starts.isEmpty());

        PermsReqActivity granted = open(PermsReqActivity.class, ask);
        // The shadow's own permission state is updated too, so a check of granted permissions
        // agrees with the results passed in.
        shadowOf(app()).grantPermissions(PERMS);
        granted.onRequestPermissionsResult(request.requestCode, PERMS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        idle();
        assertTrue(granted.isFinishing());

        // Already granted: the asked-for auto start goes on at once.
        assertTrue(open(PermsReqActivity.class, new Intent(app(), PermsReqActivity.class).putExtra("autoStart", true)).isFinishing());
        // The granted request sent Start, then the auto-start screen sent Auto-Start.
        assertEquals(List.of("Start", "Auto-Start"), new ArrayList<>(starts.keySet()));
    }

    @Test
    public void dashboardOpensHistoryAndMenuOpensScreensAndMailsLogs() throws Exception {
        ParseUser user = signUpUser();
        driver(user, "Ann", 71);
        // Permissions are granted so the trip below can start.
        shadowOf(app()).grantPermissions(PERMS);
        MainActivity a = startMain();
        ShadowActivity shadow = shadowOf(a);
        // One trip: it makes the app directory that the log dump is written to.
        service = Robolectric.buildService(KarzService.class).create();
        Map<String, String> sent = listen("my-event-FromService");
        a.findViewById(R.id.play_button).performClick();
        waitFor(() -> sent.containsKey("recorderIsOn"));
        a.findViewById(R.id.play_button).performClick();
        waitFor(() -> sent.containsKey("recorderIsOff"));

        // Tapping the dashboard opens the trip history for the selected driver.
        a.findViewById(R.id.dashboard_layout).performClick();
        assertEquals("Ann", opened(TripsHistoryActivity.class, shadow.getNextStartedActivity()).getStringExtra("driver"));
        assertTrue(shadow.clickMenuItem(R.id.action_settings));
        opened(SettingsActivity.class, shadow.getNextStartedActivity());
        assertTrue(shadow.clickMenuItem(R.id.action_stats));
        assertEquals("Ann", opened(StatsActivity.class, shadow.getNextStartedActivity()).getStringExtra("driver"));
        assertTrue(shadow.clickMenuItem(R.id.action_feedback));
        // Feedback is told which screen it came from, as its "from" extra.
        assertEquals(MainActivity.class.getName(), opened(UserFeedBackActivity.class, shadow.getNextStartedActivity()).getStringExtra("from"));

        assertTrue(shadow.clickMenuItem(R.id.action_send_logs));
        // The log export runs in the background, so the mail intent appears only after the looper
        // delivers its result.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject carries the signed-in user's name.
        assertEquals("Logs from: " + user.getUsername(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment zips the dump of the phone's log, with what the app logged just before it.
        ZipInputStream zip = new ZipInputStream(new FileInputStream(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertTrue(zip.getNextEntry().getName().endsWith(".log"));
        String dump = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        // The dump is passed as the assertion message, so a failure shows what was written.
        assertTrue(dump, dump.startsWith("#### Version: ") && dump.contains("I/exportLogToFile: Start exporting..."));
    }

    @Test
    public void backAndLogoutAskFirstThenCloseOrSignOut() throws Exception {
        signUpUser();
        MainActivity a = startMain();
        // Back only asks; on this dialog the positive button keeps the screen open.
        a.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.ask_if_exit), shadowOf(ask).getTitle());
        press(ask, BUTTON_POSITIVE);
        // Tapping the user name asks about logging out; the negative button keeps the user signed
        // in.
        ask = click(a.findViewById(R.id.user_name_text));
        assertEquals(str(R.string.main_ask_if_logout), shadowOf(ask).getTitle());
        press(ask, BUTTON_NEGATIVE);
        assertNotNull(ParseUser.getCurrentUser());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        // The negative button on the exit question is the one that closes the screen.
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());

        // A new screen, since the first one is finishing.
        MainActivity b = open(MainActivity.class, null);
        // Confirming logout signs out, opens sign-in as a new task with the back stack cleared,
        // and closes this screen.
        press(click(b.findViewById(R.id.logout_button)), BUTTON_POSITIVE);
        assertNull(ParseUser.getCurrentUser());
        Intent signIn = opened(LoginSignupActivity.class, shadowOf(app()).getNextStartedActivity());
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(b.isFinishing());
    }

    @Test
    public void obsoleteVersionMissingSensorsAndGpsOffBlockTheScreen() throws Exception {
        signUpUser();
        // Fetches the server config whose obsolete-app message and download link the welcome
        // screen must carry.
        ParseConfig config = ParseConfig.get();
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The server's ObsoleteAppVer stays 0 (shared): this phone holds a version-0 app instead.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 0;
        // With the phone's version at 0, the screen hands over to the welcome screen and closes
        // itself.
        MainActivity obsolete = open(MainActivity.class, null);
        Intent welcome = opened(WelcomeActivity.class, shadowOf(app()).getNextStartedActivity());
        assertEquals("MsgObsolete", welcome.getStringExtra("type"));
        assertEquals(config.getString("ObsoleteMsg"), welcome.getStringExtra("msg"));
        assertEquals(config.getString("ObsoleteDownloadUrl"), welcome.getStringExtra("dl_url"));
        assertTrue(obsolete.isFinishing());
        // Set back to 1, so the later screens get past the version check and reach the sensor and
        // GPS checks.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 1;

        // No sensors have been added yet: the screen shows no_gyro, starts no service, and its
        // neutral button closes it.
        MainActivity noSensors = open(MainActivity.class, null);
        AlertDialog blocking = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.no_gyro), shadowOf(blocking).getMessage());
        assertNull(shadowOf(app()).getNextStartedService());
        press(blocking, BUTTON_NEUTRAL);
        assertTrue(noSensors.isFinishing());

        addSensors(MOTION_SENSORS);
        // Sensors present but GPS off: the screen asks to turn GPS on.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity gpsOff = open(MainActivity.class, null);
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.gps_turnd_off_when_trip_active), shadowOf(gps).getMessage());
        // The positive button opens the location settings and keeps the screen; the negative
        // button on the same dialog then closes it.
        press(gps, BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertFalse(gpsOff.isFinishing());
        press(gps, BUTTON_NEGATIVE);
        assertTrue(gpsOff.isFinishing());
    }
}
