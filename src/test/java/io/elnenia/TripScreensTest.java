/*
 * Robolectric tests that save Driver, Trip and TripStats objects to the server, build
 * TripsHistoryActivity, TripViewActivity or StatsActivity, and check the rows their ListViews
 * show, the intents that taps and menu items start, and the not-found dialog that finishes a
 * screen. Each test signs a user up and saves its data before it builds the screen. Screens load
 * in the background, so tests waitFor an adapter to appear or be replaced. They then call layout
 * so the ListView builds child rows before row() or click() reads them. pauseLoads holds loads
 * back across a lifecycle change, and the isUnitsKm preference switches kilometres to miles.
 */
package io.elnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** Trip history, a trip's grades and a driver's stats, against data stored on the local server. */
@RunWith(RobolectricTestRunner.class)
public class TripScreensTest extends ServerTestBase {
    /**
     * T0 is a fixed start time in epoch milliseconds and DAY is one day in milliseconds, so trips
     * spaced a DAY apart list in a known order.
     */
    private static final long T0 = 1700000000000L, DAY = 86400000L;

    @Test
    public void historyListsTripsNewestFirstInChosenUnitsAndRefreshes() throws Exception {
        ParseObject dana = signUpWithDriver();
        // Durations are in milliseconds and distances in metres: 90000 ms shows as 0:01:30 and
        // 1500 m as 1.5 km, while 3725000 ms is 1 h 2 min 5 s, shown as 1:02:05, and 500 m stays
        // 500.0 m.
        trip(dana, 70, T0, 90000, 1500);
        ParseObject b = trip(dana, 85, T0 + DAY, 3725000, 500);
        trip(dana, 60, T0 + 2 * DAY, 60000, null);
        TripsHistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.listview);
        assertEquals(3, list.getChildCount());
        // Rows are newest first, the reverse of the order in which the trips were saved.
        assertEquals("60|" + day(T0 + 2 * DAY) + "|0:01:00|" + s(R.string.tripNoResult), row(list, 0));
        assertEquals("85|" + day(T0 + DAY) + "|1:02:05|500.0 " + s(R.string.m), row(list, 1));
        assertEquals("70|" + day(T0) + "|0:01:30|1.5 " + s(R.string.km), row(list, 2));
        // The trip without a distance gets a gray grade (0xFFC0C0C0), and a trip with one gets
        // black.
        assertEquals(0xFFC0C0C0, ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getCurrentTextColor());

        // Tapping the gray row starts nothing, while tapping row 1 opens trip b with its id,
        // driver name, grade and start time as extras.
        click(list, 0);
        assertNull(shadowOf(history).getNextStartedActivity());
        click(list, 1);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(TripViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(b.getObjectId(), open.getStringExtra("tripId"));
        assertEquals("Dana", open.getStringExtra("driverName"));
        assertEquals(85, open.getIntExtra("tripGrade", 0));
        assertEquals(T0 + DAY, open.getLongExtra("tripStartTime", 0));

        // Miles chosen, a new trip stored: refresh reloads.
        useMiles();
        // This trip is 2000 m over 1000 ms, so in miles it is 2000 / 1609.344 ≈ 1.24, shown as
        // 1.2, with the time 0:00:01.
        trip(dana, 99, T0 + 3 * DAY, 1000, 2000);
        // A refresh replaces the adapter, so the wait compares against the old adapter by
        // identity.
        ListAdapter before = list.getAdapter();
        shadowOf(history).clickMenuItem(R.id.action_refresh);
        waitFor(() -> list.getAdapter() != before);
        layout(list);
        assertEquals(4, list.getChildCount());
        // With miles chosen, the date is shown month first on a 12-hour clock, unlike the
        // day-first 24-hour pattern of day().
        String date = new SimpleDateFormat("MM-dd hh:mm aa").format(new Date(T0 + 3 * DAY));
        assertEquals("99|" + date + "|0:00:01|1.2 " + s(R.string.miles), row(list, 0));
        // The oldest trip, 1500 m, is about 0.93 miles and is shown as 0.9.
        assertTrue(row(list, 3).endsWith("|0.9 " + s(R.string.miles)));
    }

    @Test
    public void historyOfDriverWithoutTripsShowsNotFoundAndCloses() throws Exception {
        signUpWithDriver();
        // Loads are held while the screen is built and then recreated, so no load has finished
        // before the recreate; runAll then runs every queued load.
        PausedExecutorService background = pauseLoads();
        ActivityController<TripsHistoryActivity> turned = Robolectric.buildActivity(TripsHistoryActivity.class,
                new Intent(app(), TripsHistoryActivity.class).putExtra("driver", "Dana")).setup().recreate();
        background.runAll();
        notFoundDialogCloses(turned.get(), R.string.not_found_trips);
        // Exactly one AlertDialog may have been shown: the recreated screen's, and none from the
        // instance it replaced.
        assertEquals("only the shown screen's", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == AlertDialog.class).count());
    }

    @Test
    public void tripShowsGradesAndOpensMapAndHelp() throws Exception {
        ParseObject trip = trip(signUpWithDriver(), 85, T0, 60000, 1000);
        // Only the grd_ keys become rows (five), listed alphabetically by the rest of the key
        // rather than in saved order; max_speed gets no row.
        save("TripStats", "tripid", trip, "grd_speeding", 70, "grd_accelerating", 90, "grd_fast_turns", 60,
                "grd_braking", 80, "grd_lane_changes", 50, "max_speed", 120);
        TripViewActivity view = openTrip();
        assertEquals("85 /100", ((TextView) view.findViewById(R.id.total_grade_text_view)).getText().toString());
        assertTrue(view.getTitle().toString().endsWith(" [" + day(T0) + "]"));
        ListView list = view.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        layout(list);
        assertEquals(5, list.getChildCount());
        assertEquals(s(R.string.accelerating) + "|90 /100", row(list, 0));
        assertEquals(s(R.string.braking) + "|80 /100", row(list, 1));
        assertEquals(s(R.string.fast_turns) + "|60 /100", row(list, 2));
        assertEquals("lane_changes|50 /100", row(list, 3)); // no string: its own name
        assertEquals(s(R.string.speeding) + "|70 /100", row(list, 4));
        // The expected icon for each row, in the same order: lane_changes gets the generic
        // icon_grade, and speeding shares icon_acc with accelerating.
        int[] icons = {R.drawable.icon_acc, R.drawable.icon_break, R.drawable.icon_turn, R.drawable.icon_grade, R.drawable.icon_acc};
        for (int i = 0; i < 5; i++) {
            ImageView icon = (ImageView) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            // sameAs compares pixels, so each icon must be decoded from exactly that resource.
            assertTrue("icon " + i, ((BitmapDrawable) icon.getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeResource(view.getResources(), icons[i])));
        }

        // The map button, a tap on any grade row and the map menu item each start WebViewActivity
        // for this trip; each assertMapOpened consumes one started intent.
        view.findViewById(R.id.mapFab).performClick();
        assertMapOpened(view, trip);
        click(list, 2);
        assertMapOpened(view, trip);
        shadowOf(view).clickMenuItem(R.id.action_map);
        assertMapOpened(view, trip);
        shadowOf(view).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(s(R.string.help_url), help.getDataString());
    }

    @Test
    public void tripLeftWhileLoadingLoadsAgainOnReturn() throws Exception {
        ParseObject trip = trip(signUpWithDriver(), 85, T0, 60000, 1000);
        save("TripStats", "tripid", trip, "grd_speeding", 70);
        Intent open = tripIntent();
        PausedExecutorService background = pauseLoads();
        ActivityController<TripViewActivity> view = Robolectric.buildActivity(TripViewActivity.class, open).setup();
        // The screen pauses, stops and returns while its first load is still held. After runAll
        // the list must still fill, and no dialog may be left showing.
        view.pause().stop().start().resume();
        background.runAll();
        ListView list = view.get().findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void tripWithoutStatsShowsNotFoundAndCloses() throws Exception {
        // No TripStats object is saved for this trip, so the screen must show not_found_stats.
        trip(signUpWithDriver(), 85, T0, 60000, 1000);
        notFoundDialogCloses(openTrip(), R.string.not_found_stats);
    }

    @Test
    public void driverStatsShowValuationAndFourRowsInChosenUnits() throws Exception {
        signUpUser();
        // Driver times are in seconds, not milliseconds as on trips: 3600 s shows 1:00:00, 600 s
        // 0:10:00 and 1800 s 0:30:00. 12000 m is 12.0 km, 800 m stays 800.0 m and 5000 m is 5.0
        // km. No urbn_night values are saved, so that row shows -|-.
        save("Driver", "owner", ParseUser.getCurrentUser(), "name", "Dana", "eval", 77,
                "intr_day_time", 3600, "intr_day_dist", 12000, "intr_night_time", 600, "intr_night_dist", 800,
                "urbn_day_time", 1800, "urbn_day_dist", 5000);
        ParseHelper.getInstance(app());
        ActivityController<StatsActivity> controller = Robolectric.buildActivity(StatsActivity.class,
                new Intent(app(), StatsActivity.class).putExtra("driver", "Dana")).setup();
        StatsActivity stats = controller.get();
        ListView list = stats.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        layout(list);
        assertEquals("77", ((TextView) stats.findViewById(R.id.text_view_valuation)).getText().toString());
        assertEquals(4, list.getChildCount());
        String day = s(R.string.day) + "|", night = s(R.string.night) + "|";
        String highway = s(R.string.highway) + "|", urban = s(R.string.urban) + "|";
        assertEquals(day + highway + "1:00:00|12.0 " + s(R.string.km), row(list, 0));
        assertEquals(night + highway + "0:10:00|800.0 " + s(R.string.m), row(list, 1));
        assertEquals(day + urban + "0:30:00|5.0 " + s(R.string.km), row(list, 2));
        assertEquals(night + urban + "-|-", row(list, 3));

        // Miles chosen: the next return to the screen reloads in miles.
        useMiles();
        ListAdapter before = list.getAdapter();
        // A pause and resume reloads the list, so the new unit takes effect without recreating the
        // screen.
        controller.pause().resume();
        waitFor(() -> list.getAdapter() != before);
        layout(list);
        // 12000 m / 1609.344 ≈ 7.46, shown as 7.5 miles.
        assertEquals(day + highway + "1:00:00|7.5 " + s(R.string.miles), row(list, 0));
    }

    @Test
    public void statsOfUnknownDriverShowNotFoundAndClose() throws Exception {
        signUpWithDriver();
        // Only Dana is saved, and the screen asks for Nobody, so not_found_driver is expected.
        notFoundDialogCloses(Robolectric.buildActivity(StatsActivity.class,
                new Intent(app(), StatsActivity.class).putExtra("driver", "Nobody")).setup().get(),
                R.string.not_found_driver);
    }

    /**
     * Takes alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException at i + 1, and a non-String key throws ClassCastException.
     * save() blocks until the object is stored, so the returned object carries its objectId.
     */
    private static ParseObject save(String className, Object... keysAndValues) throws Exception {
        ParseObject object = new ParseObject(className);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        object.save();
        return object;
    }

    /** A fresh user with driver "Dana"; the user's drivers are loaded as MainActivity does first. */
    private static ParseObject signUpWithDriver() throws Exception {
        signUpUser();
        ParseObject driver = save("Driver", "owner", ParseUser.getCurrentUser(), "name", "Dana");
        // Runs after the Driver is saved, so the drivers it loads include Dana.
        ParseHelper.getInstance(app());
        return driver;
    }

    private static ParseObject trip(ParseObject driver, int grade, long start, long millis, Integer distance) throws Exception {
        // A null distance leaves the distance key out entirely rather than storing null. endAt is
        // start plus millis, so millis is the trip's duration.
        return distance == null ? save("Trip", "onBehalf", driver, "grade", grade, "startAt", start, "endAt", start + millis)
                : save("Trip", "onBehalf", driver, "grade", grade, "startAt", start, "endAt", start + millis, "distance", distance);
    }

    private static TripsHistoryActivity openHistory() throws Exception {
        TripsHistoryActivity history = Robolectric.buildActivity(TripsHistoryActivity.class,
                new Intent(app(), TripsHistoryActivity.class).putExtra("driver", "Dana")).setup().get();
        ListView list = history.findViewById(R.id.listview);
        // The trips load in the background, so the rows are laid out only once the adapter
        // arrives; click and row need those child views.
        waitFor(() -> list.getAdapter() != null);
        layout(list);
        return history;
    }

    /** Opens Dana's newest trip from her history, as the user does. */
    private static TripViewActivity openTrip() throws Exception {
        return Robolectric.buildActivity(TripViewActivity.class, tripIntent()).setup().get();
    }

    /** The intent that a tap on Dana's newest trip in her history sends; a restarted app keeps no selection. */
    private static Intent tripIntent() throws Exception {
        TripsHistoryActivity history = openHistory();
        // Row 0 is the newest trip.
        click(history.findViewById(R.id.listview), 0);
        // Clearing the static selection leaves TripViewActivity with only the intent's extras to
        // go on.
        TripsHistoryActivity.selectedTrip = null;
        return shadowOf(history).getNextStartedActivity();
    }

    private static void notFoundDialogCloses(Activity activity, int message) throws Exception {
        // The dialog follows a background load, so the wait lasts until one has been created.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(message), shadowOf(dialog).getMessage().toString());
        // The activity must not start finishing before the user dismisses the dialog.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // AlertDialog delivers button clicks through a Handler message, so the main looper must
        // run before the activity can be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static void assertMapOpened(Activity activity, ParseObject trip) {
        // Each call removes one started intent. If the action started nothing, this returns null
        // and the next line throws NullPointerException.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(trip.getObjectId(), map.getStringExtra("tripId"));
    }

    private static void useMiles() {
        // commit writes at once, so the next load or refresh reads miles. isUnitsKm set to false
        // means miles, and mode 0 is MODE_PRIVATE.
        app().getSharedPreferences(MainActivity.class.getName(), 0).edit().putBoolean("isUnitsKm", false).commit();
    }

    private static String s(int id) {
        return app().getString(id);
    }

    private static String day(long millis) {
        // Formats in the JVM's default time zone and locale, so the expected dates shift with the
        // settings of the run.
        return new SimpleDateFormat("dd-MM HH:mm").format(new Date(millis));
    }

    private static void layout(ListView list) {
        // A ListView creates child views only for rows that fit, so the fixed 1080 by 1920 size
        // must hold every row a test reads. Past the last laid-out row, getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** A tap on a row, as the ListView gets it (it skips disabled rows). */
    private static void click(ListView list, int position) {
        View row = list.getChildAt(position);
        // The touch lands at x 10, halfway down the row, so it falls inside that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The UP comes 50 ms after the DOWN, which makes a short tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // ListView posts the item click after the touch ends. Advancing the main looper by a
        // second runs the click and any pressed-state delay before the test reads the started
        // activities.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The texts of a list row, '|'-joined. */
    private static String row(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Non-text children, such as the grade icons, are skipped, and '|' goes only between
            // texts.
            if (row.getChildAt(i) instanceof TextView) {
                texts.append(texts.length() > 0 ? "|" : "").append(((TextView) row.getChildAt(i)).getText());
            }
        }
        return texts.toString();
    }
}
