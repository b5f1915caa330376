/*
 * Drives LoginSignupActivity through Robolectric against the server that ServerTestBase provides,
 * covering sign-up, log-in, the redirect of a user who is already signed in, the exit dialog and
 * the work-mode flag. Each test starts the screen through launch(), types into its fields with
 * fill() and presses buttons with click(). click() idles the main looper so that posted work runs
 * before the assertions, and waitFor covers replies that arrive from the server later. The tests
 * share two things with the app: the sign-in state and the preferences file named after
 * MainActivity. Several tests set these before launching to choose which screen the app moves to.
 */
package io.elnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Sign-up, log-in, the skip for a signed-in user and the exit question on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTestBase {

    /** Starts the app as the launcher does. */
    private static LoginSignupActivity launch() {
        // Resolves the intent the launcher would use and asserts that it targets
        // LoginSignupActivity, so the tests fail here if another activity becomes the launcher
        // entry; setup() then takes the activity through create, start and resume.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(LoginSignupActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginSignupActivity.class, launcher).setup().get();
    }

    /**
     * The mail is typed first because its watcher copies the name part into the user field;
     * setting the user afterwards overwrites that copy with the given name, so the test controls
     * both values.
     */
    private static void fill(Activity a, String user, String mail, String password) {
        ((EditText) a.findViewById(R.id.mail)).setText(mail); // copies its name part into the user field
        ((EditText) a.findViewById(R.id.username)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(password);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted to the main looper, so errors, toasts and started
        // activities are in place when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return app().getString(id);
    }

    @Test
    public void signUpCreatesUserAndFirstDriverThenOpensTerms() throws Exception {
        final LoginSignupActivity screen = launch();
        // The nanoTime suffix gives each run a fresh user name, so repeated runs against the same
        // server never reach an existing account.
        String name = "s" + System.nanoTime();
        fill(screen, name, name + "@example.com", "secret123");
        click(screen, R.id.signup);
        // Waits on the driver toast; the sign-up toast is then checked as already shown, since
        // showedToast looks at every toast, not only the latest.
        waitFor(() -> ShadowToast.showedToast(str(R.string.driver_created_ok)));

        assertTrue(ShadowToast.showedToast(str(R.string.success_signup)));
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(name, user.getUsername());
        assertEquals(name + "@example.com", user.getEmail());
        // Exactly one Driver row must point at the new user, and it carries the user name as its
        // name.
        List<ParseObject> drivers = new ParseQuery<>("Driver").whereEqualTo("owner", user).find();
        assertEquals(1, drivers.size());
        assertEquals(name, drivers.get(0).getString("name"));
        assertEquals(TermsOfUseActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void invalidOrEmptyFieldsShowErrorsAndSendNothing() {
        LoginSignupActivity screen = launch();
        // Each value fails its own field's check, so one click fills all three error views with
        // their messages.
        fill(screen, "ab$", "ann@", "ab");
        // The watchers mark the typed characters already.
        assertEquals(View.VISIBLE, screen.usernameError.getVisibility());
        click(screen, R.id.signup);

        assertEquals(str(R.string.signup_bad_user_name), text(screen, R.id.errorusername));
        assertEquals(str(R.string.signup_bad_mail), text(screen, R.id.erroremail));
        assertEquals(str(R.string.signup_bad_password), text(screen, R.id.errorpassword));
        assertEquals(View.VISIBLE, screen.passwordError.getVisibility());
        // No toast at all shows that the invalid form never reached the server.
        assertNull(ShadowToast.getLatestToast());

        // Emptying every field takes the missing-fields path instead: a toast plus the mail error,
        // with still no user, no next screen and no finish.
        fill(screen, "", "", "");
        click(screen, R.id.signup);
        assertEquals(View.VISIBLE, screen.mailError.getVisibility());
        assertEquals(str(R.string.signup_missing), ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void logInWithWrongThenRightPassword() throws Exception {
        // The user is created and then logged out first, because a signed-in user is sent past
        // this screen at launch.
        String name = signUpUser().getUsername();
        ParseUser.logOut();
        final LoginSignupActivity screen = launch();
        assertEquals(View.INVISIBLE, screen.progressBar.getVisibility());

        // Log-in uses only the user name and password; the mail stays empty.
        fill(screen, name, "", "wrong123");
        click(screen, R.id.login);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The failure toast is the fail_login text followed by the server's error message in
        // parentheses.
        assertEquals(str(R.string.fail_login) + "(Invalid username/password.)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        fill(screen, name, "", "secret123");
        click(screen, R.id.login);
        // A correct password ends with the screen finishing, and that is awaited before the toast
        // and the next activity are checked.
        waitFor(screen::isFinishing);
        assertEquals(str(R.string.successfully_logged_in), ShadowToast.getTextOfLatestToast());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertEquals(TermsOfUseActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserSkipsSignInToTermsThenWelcomeOnceADayThenMain() throws Exception {
        signUpUser();
        // With no termsApproved flag saved yet, a signed-in user is sent to the terms screen.
        assertEquals(TermsOfUseActivity.class.getName(), skipTarget().getComponent().getClassName());

        // Saving the approval in the shared preferences file switches the next launch to the
        // welcome screen.
        app().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE)
                .edit().putBoolean("termsApproved", true).commit();
        Intent welcome = skipTarget();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("MsgWelcome", welcome.getStringExtra("type"));

        // A third launch on the same day goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), skipTarget().getComponent().getClassName());
    }

    private static Intent skipTarget() {
        LoginSignupActivity screen = launch();
        // Each call launches a new screen; a signed-in user never stays on it, so it must already
        // be finishing, and the redirect is its next started activity.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void backAsksBeforeExiting() {
        LoginSignupActivity screen = launch();
        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(str(R.string.ask_if_exit), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown()); // exit: ends the process

        // The positive button only closes the dialog and the screen keeps running; the negative
        // button is checked only for being shown and is never pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void developmentModeFollowsTheWorkModePreference() {
        // Starts false with the preferences a new test begins with; storing the second entry of
        // the modes array as appWorkMode turns it on, and the flag is read at each call.
        assertFalse(ParseApplication.isDevelopment());
        app().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE)
                .edit().putString("appWorkMode", app().getResources().getStringArray(R.array.modes)[1]).commit();
        assertTrue(ParseApplication.isDevelopment());
    }
}
