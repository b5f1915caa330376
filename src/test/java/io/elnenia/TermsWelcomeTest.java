/*
 * Drives the terms screen and the welcome screen through Robolectric: approving the terms, the
 * welcome message fetched from the server, reloading after the screen is left mid-load, the
 * no-network dialog, the outdated-version download and the exit dialog. Screens are built directly
 * with their intents, not through the launcher. click() idles the main looper so that each press's
 * results are in place before the assertions. The terms screen saves its approval and its defaults
 * in the preferences file named after MainActivity.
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The terms screen and the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class TermsWelcomeTest extends ServerTestBase {

    private static SharedPreferences prefs() {
        return app().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WelcomeActivity welcome(String type) {
        Intent intent = new Intent(app(), WelcomeActivity.class).putExtra("type", type);
        // Only the outdated type carries the msg and dl_url extras; every other type is built with
        // the type alone.
        if (type.equals("MsgObsolete")) {
            intent.putExtra("msg", "Too old.").putExtra("dl_url", "https://example.com/download");
        }
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    private static String str(int id) {
        return app().getString(id);
    }

    @Test
    public void termsMustBeCheckedThenSaveApprovalAndDefaultsAndOpenWelcome() {
        TermsOfUseActivity screen = Robolectric.buildActivity(TermsOfUseActivity.class).setup().get();
        // The view button shows the terms text in a dialog, which is dismissed so that it does not
        // stay open over the screen.
        click(screen, R.id.terms_approval_view_button);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        assertEquals(str(R.string.terms_of_use_text), shadowOf(terms).getMessage().toString());
        terms.dismiss();

        // Pressing approve with the box unchecked only shows the must_accept toast: nothing is
        // saved and no screen opens.
        click(screen, R.id.terms_approval_button);
        assertEquals(str(R.string.must_accept), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("termsApproved"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((CheckBox) screen.findViewById(R.id.terms_approval_checkbox)).setChecked(true);
        click(screen, R.id.terms_approval_button);
        // Approval saves the flag together with the default settings (noMoveTimeout 300, autoStart
        // 2, autoStartMoveMent false, isUnitsKm true), then opens the welcome screen and finishes.
        assertTrue(prefs().getBoolean("termsApproved", false));
        assertEquals(300, prefs().getInt("noMoveTimeout", 0));
        assertEquals(2, prefs().getInt("autoStart", 0));
        assertFalse(prefs().getBoolean("autoStartMoveMent", true));
        assertTrue(prefs().getBoolean("isUnitsKm", false));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MsgWelcome", next.getStringExtra("type"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void welcomeShowsServerMessageAndProceedsToMain() throws Exception {
        // A signed-in user is needed, since the welcome screen shows that user's name.
        String name = signUpUser().getUsername();
        final WelcomeActivity screen = welcome("MsgWelcome");
        assertEquals(name, ((TextView) screen.findViewById(R.id.txtuser)).getText().toString());
        // The proceed button becomes enabled once the message has loaded, and the test waits on
        // that.
        waitFor(() -> screen.proceedButton.isEnabled());

        // The expected text is read from server/welcome.txt relative to the working directory, so
        // the test must run from the directory holding server/, and the shown message must equal
        // that file exactly.
        String file = new String(Files.readAllBytes(Paths.get("server/welcome.txt")), StandardCharsets.UTF_8);
        assertEquals(file, screen.cloudMsgView.getText().toString());
        // Proceed opens MainActivity and finishes the welcome screen.
        click(screen, R.id.proceed);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void welcomeLeftWhileLoadingLoadsAgainOnReturn() throws Exception {
        signUpUser();
        // Loads are held in a paused executor, so the screen is paused, stopped, started and
        // resumed while its load is still pending.
        PausedExecutorService background = pauseLoads();
        ActivityController<WelcomeActivity> screen = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app(), WelcomeActivity.class).putExtra("type", "MsgWelcome")).setup();
        screen.pause().stop().start().resume();
        // The held loads run only after that round trip; the screen must still end up enabled,
        // with no dialog left showing.
        background.runAll();
        waitFor(() -> screen.get().proceedButton.isEnabled());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void welcomeWithoutNetworkBlocksAndCloses() throws Exception {
        signUpUser();
        final WelcomeActivity screen = welcome("MsgWelcome");
        waitFor(() -> screen.proceedButton.isEnabled());
        // The network is removed after the message has loaded, so only the proceed press meets the
        // missing connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        click(screen, R.id.proceed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(str(R.string.no_internet_connection), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled, and the screen stays until the neutral button is
        // pressed; that button finishes the screen without opening another.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(screen.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void obsoleteShowsMessageAndDownloadOpensLink() {
        WelcomeActivity screen = welcome("MsgObsolete");
        // The msg extra is shown followed by a newline.
        assertEquals("Too old.\n", screen.cloudMsgView.getText().toString());
        Button download = (Button) screen.findViewById(R.id.proceed);
        assertEquals(str(R.string.download), download.getText().toString());
        // The button reads download and is enabled at once, without waiting for any load.
        assertTrue(download.isEnabled());

        // Pressing it opens the dl_url link in a viewer and leaves the welcome screen running.
        click(screen, R.id.proceed);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/download", open.getDataString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void welcomeBackAsksBeforeExiting() {
        WelcomeActivity screen = welcome("MsgObsolete");
        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.ask_if_exit), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The positive button keeps the screen; a second back press followed by the negative
        // button finishes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
