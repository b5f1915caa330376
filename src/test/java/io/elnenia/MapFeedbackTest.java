/*
 * Checks WebViewActivity, which shows a trip's map, and UserFeedBackActivity. The map tests open
 * the page for trip T42 and read the URL the WebView loaded and the object registered under
 * "AndroidKarz". They then use the feedback menu, whose dialog either opens feedback at once or
 * waits until the page sends a marker through that object. The feedback tests start the screen
 * with the extras the map or main screen would give it, and check the mail intent it starts.
 * Helpers idle the main looper before reading dialogs or started activities, since both are posted
 * to it.
 */
package io.elnenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The trip's map page and the feedback screen. */
@RunWith(RobolectricTestRunner.class)
public class MapFeedbackTest extends ServerTestBase {

    @Test
    public void mapPageLoadsTripMapWithBridge() throws Exception {
        signUpUser();
        WebViewActivity map = openMap();
        ShadowWebView page = shadowOf((WebView) map.findViewById(R.id.webViewMap));
        // The map page is loaded with the trip id as its query parameter.
        assertEquals("https://maps.example/trip.html?id=T42", page.getLastLoadedUrl());
        // The page gets a WebKarzAppInterface as its JavaScript bridge, through which it later
        // passes marker data.
        assertTrue(page.getJavascriptInterface("AndroidKarz") instanceof WebKarzAppInterface);

        // Any work mode but the first (production) one loads the development host.
        app().getSharedPreferences(MainActivity.class.getName(), 0).edit()
                .putString("appWorkMode", app().getResources().getStringArray(R.array.modes)[1]).commit();
        // A new page is opened after the mode changes and must load the development host.
        page = shadowOf((WebView) openMap().findViewById(R.id.webViewMap));
        assertEquals("https://maps-dev.example/trip.html?id=T42", page.getLastLoadedUrl());
    }

    @Test
    public void feedbackOnMapOpensAtOnceAndOnMarkerWaitsForPageMarker() throws Exception {
        signUpUser();
        WebViewActivity.setPendingMarkerData("{\"id\":1}"); // left from an earlier map page
        WebViewActivity map = openMap();
        WebKarzAppInterface bridge = (WebKarzAppInterface) shadowOf((WebView) map.findViewById(R.id.webViewMap))
                .getJavascriptInterface("AndroidKarz");

        // The positive choice sends feedback on the whole map at once, marked "No Marker
        // selected". The marker stored before the page opened is not used.
        askFeedback(map).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFeedbackOpened(map, "No Marker selected");

        AlertDialog dialog = askFeedback(map);
        // The negative choice closes the dialog, shows the selectmarker hint on the page, and
        // starts nothing yet.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(shows(map.getWindow().getDecorView(), map.getString(R.string.selectmarker)));
        assertNull(shadowOf(map).getNextStartedActivity());
        // The first marker the page reports after that choice opens feedback with that marker's
        // data.
        bridge.setMarkerData("{\"id\":7}");
        assertFeedbackOpened(map, "{\"id\":7}");
        askFeedback(map).dismiss(); // a sent marker is not sent again
        // Only the first marker after the choice opens feedback; the next one is kept for the menu.
        bridge.setMarkerData("{\"id\":8}");
        // The second marker starts nothing; the menu then opens feedback with it straight away,
        // without the dialog.
        assertNull(shadowOf(map).getNextStartedActivity());
        shadowOf(map).clickMenuItem(R.id.action_send_feedback);
        assertFeedbackOpened(map, "{\"id\":8}");
        // Once the kept marker has been sent, the menu shows the dialog again.
        askFeedback(map);
    }

    @Test
    public void feedbackNeedsCategoryThenMailsSupportAndCloses() throws Exception {
        String user = signUpUser().getUsername();
        // The extras the map page gives: where feedback came from, the trip and the marker.
        Intent fromMap = new Intent(app(), UserFeedBackActivity.class).putExtra("from", WebViewActivity.class.getName())
                .putExtra("tripId", "T42").putExtra("markerData", "M7");
        UserFeedBackActivity feedback = Robolectric.buildActivity(UserFeedBackActivity.class, fromMap).setup().get();
        ((EditText) feedback.findViewById(R.id.editTextUserComment)).setText("Road is wrong");
        // Sending without a category shows please_select_cat, starts no mail and keeps the screen
        // open.
        feedback.findViewById(R.id.imageButtonSendMail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(feedback.getWindow().getDecorView(), feedback.getString(R.string.please_select_cat)));
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertFalse(feedback.isFinishing());

        feedback.findViewById(R.id.radioButtonToFix).performClick();
        feedback.findViewById(R.id.imageButtonSendMail).performClick();
        Intent mail = mail(feedback);
        // The subject is mail_title filled with the source, "map" here, the user name and the
        // category.
        assertEquals(subject(R.string.map, user, R.string.ToFix), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Feedback from the map puts the trip and marker lines in the body, with the user's
        // comment at the end.
        assertTrue(body, body.contains("TripId: T42\nMarkerData: M7\n"));
        assertTrue(body, body.endsWith("\nRoad is wrong"));
        // The screen closes once the mail is started.
        assertTrue(feedback.isFinishing());

        // From the main screen: general feedback, the comment alone.
        Intent fromMain = new Intent(app(), UserFeedBackActivity.class).putExtra("from", MainActivity.class.getName());
        feedback = Robolectric.buildActivity(UserFeedBackActivity.class, fromMain).setup().get();
        ((EditText) feedback.findViewById(R.id.editTextUserComment)).setText("Nice app");
        feedback.findViewById(R.id.radioButtonMissing).performClick();
        feedback.findViewById(R.id.imageButtonSendMail).performClick();
        mail = mail(feedback);
        assertEquals(subject(R.string.general, user, R.string.Missing), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With no trip or marker, the body is the comment alone.
        assertEquals("Nice app", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static WebViewActivity openMap() {
        // Trip T42 is the id that assertFeedbackOpened expects in the feedback intent.
        return Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app(), WebViewActivity.class).putExtra("tripId", "T42")).setup().get();
    }

    private static AlertDialog askFeedback(WebViewActivity map) {
        shadowOf(map).clickMenuItem(R.id.action_send_feedback);
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is to the support-library dialog, the kind the map page's menu is expected to
        // show.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is recognised by its feedback_on text, searched through its whole view tree.
        assertTrue(shows(dialog.getWindow().getDecorView(), map.getString(R.string.feedback_on)));
        return dialog;
    }

    private static void assertFeedbackOpened(Activity map, String markerData) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(UserFeedBackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(WebViewActivity.class.getName(), open.getStringExtra("from"));
        assertEquals("T42", open.getStringExtra("tripId"));
        assertEquals(markerData, open.getStringExtra("markerData"));
    }

    /** The started e-mail, to the support address. */
    private static Intent mail(Activity feedback) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Exactly one recipient is expected.
        assertArrayEquals(new String[] {"support@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return mail;
    }

    private static String subject(int from, String user, int category) {
        // Three format arguments, in order: the source string, the user name and the category
        // string.
        return String.format(app().getString(R.string.mail_title), app().getString(from), user, app().getString(category));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; a match in any child ends the search.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
