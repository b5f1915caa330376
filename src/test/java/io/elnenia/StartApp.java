/*
 * Launches the sign-in screen with Robolectric, prints its visible widgets to standard output and
 * checks that the log-in and sign-up controls are among them.
 */
package io.elnenia;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): Robolectric plays the phone, launches the launcher screen through
 * ParseApplication against the local server, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ServerTestBase {

    @Test
    public void showsSignInScreen() {
        LoginSignupActivity screen = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
        StringBuilder shown = new StringBuilder();
        print(screen.getWindow().getDecorView(), shown);
        System.out.println("Sign-in screen:\n" + shown);
        // The checks match resource entry names in the printout, so renaming the login or signup
        // ids breaks them.
        assertTrue(shown.toString().contains("login"));
        assertTrue(shown.toString().contains("signup"));
    }

    private static void print(View view, StringBuilder out) {
        // A view that is not visible is skipped along with its whole subtree, so nothing inside a
        // hidden group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            out.append("  ").append(view.getResources().getResourceEntryName(view.getId()))
                    .append(" (").append(view.getClass().getSimpleName()).append(")");
            if (view instanceof TextView) {
                out.append(": \"").append(((TextView) view).getText()).append('"');
                if (((TextView) view).getHint() != null) {
                    out.append(" hint \"").append(((TextView) view).getHint()).append('"');
                }
            }
            out.append('\n');
        }
    }
}
