/*
 * Opens SettingsActivity through Robolectric, finds its PreferenceFragmentCompat and taps rows as
 * a user would. It then checks the preferences file named after MainActivity, the messages sent on
 * "my-event-FromActivity" (collected in toService), and how KarzService or the ActivityRecognition
 * requests react. That file holds the timeout in seconds and the auto-start mode as an int. The
 * default shared preferences hold the string values the list preferences show. open has to run
 * first, because fragment, pref, tap and choose all read screen.
 */
package io.elnenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognition;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.elnenia.Utils.KarzService;

/** The settings screen: what it shows, what it stores, and what the service is told. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestBase {

    /**
     * Message extras sent to the service, in order, across every open in the test.
     */
    private final List<String> toService = new ArrayList<String>();
    /**
     * Set by open; the fragment and preference helpers read it.
     */
    private SettingsActivity screen;

    private SharedPreferences store() {
        return app().getSharedPreferences(MainActivity.class.getName(), 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings screen and listens to what it tells the service. */
    private void open(Intent intent) {
        // Registered before the screen is built, so messages sent while the screen sets up are
        // also caught. The base class drops the manager after the test.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                toService.add(i.getStringExtra("message"));
            }
        }, new IntentFilter("my-event-FromActivity"));
        screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private PreferenceFragmentCompat fragment() {
        // The settings fragment sits in android.R.id.content.
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment().findPreference(key);
    }

    /** Taps the preference's row, as the user does. */
    private void tap(String key) {
        RecyclerView list = fragment().getListView();
        // The adapter maps the preference key to its row, and clicking that row runs the
        // preference's own click handling.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps a list preference and picks the entry with this value in its dialog. */
    private void choose(String key, String value) {
        tap(key);
        // The dialog lists entries in entry-value order, so the value's index is also its row; -1
        // means the value is not offered.
        int index = Arrays.asList(((ListPreference) pref(key)).getEntryValues()).indexOf(value);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick with no view still runs the dialog's item listener for that row.
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    @Test
    public void opensFromMainScreenShowingStoredValues() throws Exception {
        signUpUser();
        addSensors(MOTION_SENSORS);
        // Sensors are added first so the main screen opens without its blocking dialog and its
        // menu can be used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        // An earlier visit chose 10 minutes, mode 3 and movement checking; then the location
        // settings request turned movement checking off again (LocSettingsReqActivity).
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("noMoveTimeout", "10")
                .putString("autoStart", "3").putBoolean("autoStartMoveMent", true).commit();
        // The same choices as the screen stores them: 600 is 10 minutes times 60 seconds.
        store().edit().putInt("noMoveTimeout", 600).putInt("autoStart", 3).putBoolean("isUnitsKm", false).commit();
        SettingsActivity.MovementSettings.saveAutoStartMoveMent(app(), false, "AutoDisableMovement");
        open(opened);

        SwitchPreferenceCompat units = (SwitchPreferenceCompat) pref("isUnitsKm");
        // Units off means miles, which is also the switch's title.
        assertFalse(units.isChecked());
        assertEquals("miles", units.getTitle());
        assertEquals("10", pref("noMoveTimeout").getSummary().toString());
        assertEquals("3", pref("autoStart").getSummary().toString());
        assertFalse(((SwitchPreferenceCompat) pref("autoStartMoveMent")).isChecked());
        // Movement checking is off, so the mode list is greyed out.
        assertFalse(pref("autoStart").isEnabled());
    }

    @Test
    public void unitsSwitchSavesAndOtherScreensFollow() {
        open(null);
        ParseObject trip = new ParseObject("Trip");
        trip.put("startAt", 1000);
        // A one-minute trip (61000 − 1000 ms) of 1609 m.
        trip.put("endAt", 61000);
        trip.put("grade", 7);
        trip.put("distance", 1609);
        TripsAdapter trips = new TripsAdapter(screen, Arrays.asList(trip));
        FrameLayout parent = new FrameLayout(screen);
        SwitchPreferenceCompat units = (SwitchPreferenceCompat) pref("isUnitsKm");

        tap("isUnitsKm");
        assertFalse(store().getBoolean("isUnitsKm", true));
        assertFalse(units.isChecked());
        assertEquals("miles", units.getTitle());
        // 1609 m is about 1609.34 m to the mile, 0.9998, shown as 1.0 miles.
        assertEquals("1.0 miles", ((TextView) trips.getView(0, null, parent).findViewById(R.id.distance_text_view)).getText().toString());

        tap("isUnitsKm");
        assertTrue(store().getBoolean("isUnitsKm", false));
        assertEquals("km", units.getTitle());
        // In km the same 1609 m is 1.609, shown as 1.6.
        assertEquals("1.6 km", ((TextView) trips.getView(0, null, parent).findViewById(R.id.distance_text_view)).getText().toString());
    }

    @Test
    public void timeoutIsSavedInSecondsAndTakenByTheService() {
        // The service is created before the screen, so it is there to act on the refresh message.
        KarzService service = Robolectric.buildService(KarzService.class).create().get();
        open(null);

        // Picks the "10" minutes entry from the list dialog.
        choose("noMoveTimeout", "10");

        assertEquals(600, store().getInt("noMoveTimeout", 0));
        assertEquals(Arrays.asList("noMoveTimeoutRefresh"), toService);
        // One message only, and the service then reads 600 seconds from the store.
        assertEquals(Integer.valueOf(600), service.getNoMoveTimeout());
    }

    @Test
    public void autoStartModeIsSavedAndTheServiceRebuildsDetection() {
        // Movement checking was turned back on elsewhere (AutoStartActitivity) after mode 0 was stored.
        store().edit().putBoolean("autoStartMoveMent", true).putInt("autoStart", 0).commit();
        // Clears every request still registered, so the count checked later starts from zero.
        for (PendingIntent request : ActivityRecognition.ActivityRecognitionApi.getRequests().keySet()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(null, request);
        }
        // Created with mode 0 stored, the service registers no activity-recognition request.
        Robolectric.buildService(KarzService.class).create();
        open(null);
        assertTrue(ActivityRecognition.ActivityRecognitionApi.getRequests().isEmpty());

        // Mode 4 is stored as an int, one autoStartRefresh message is sent, and the service
        // registers one request.
        choose("autoStart", "4");

        assertEquals(4, store().getInt("autoStart", 0));
        assertEquals(Arrays.asList("autoStartRefresh"), toService);
        assertEquals(1, ActivityRecognition.ActivityRecognitionApi.getRequests().size());
    }

    @Test
    public void movementCheckingAsksForLocationSettingsAndOffStoresModeZero() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both location providers off, so turning movement checking on needs the location
        // settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        store().edit().putBoolean("autoStartMoveMent", false).putInt("autoStart", 0).commit();
        open(null);
        final ShadowActivity shadow = shadowOf(screen);

        // Turning it on stores true and mode 2, enables the mode list, and then asks for the
        // location settings.
        tap("autoStartMoveMent");
        assertTrue(store().getBoolean("autoStartMoveMent", false));
        assertEquals(2, store().getInt("autoStart", 0));
        assertTrue(pref("autoStart").isEnabled());
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        // Backing out of the settings with both providers still off shows driver_deny_settings.
        shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(screen.getString(R.string.driver_deny_settings), ShadowToast.getTextOfLatestToast());

        // Turning it off stores mode 0 and greys out the mode list again.
        tap("autoStartMoveMent");
        assertFalse(store().getBoolean("autoStartMoveMent", true));
        assertEquals(0, store().getInt("autoStart", -1));
        assertFalse(pref("autoStart").isEnabled());
        // One autoStartRefresh for each change, on and off.
        assertEquals(Arrays.asList("autoStartRefresh", "autoStartRefresh"), toService);

        // On again; in the location settings the user turns the network location on but backs out.
        tap("autoStartMoveMent");
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        // Only the first refusal's toast was shown: with the network provider now on, backing out
        // raises no new toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
