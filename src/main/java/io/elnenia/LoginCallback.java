/*
 * Receives the result of the background Parse login started by LoginClickListener. On success it
 * shows a toast, moves to the next screen and logs a successful login event with the typed user
 * name. On failure it shows the error message, hides the progress bar and logs a failed login
 * event.
 */
package io.elnenia;

import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

class LoginCallback implements LogInCallback {
    final LoginClickListener clickListener;
    final View view;

    LoginCallback(LoginClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public void done(ParseUser user, ParseException e) {
        if (user != null) {
            Toast.makeText(clickListener.activity.getApplicationContext(), R.string.successfully_logged_in, Toast.LENGTH_LONG).show();
            clickListener.activity.openNextScreen();
            Answers.getInstance().logLogin(new LoginEvent().
                    putCustomAttribute("Name", clickListener.activity.userName).putSuccess(true));
        } else {
            // A null user is taken to come with a non-null exception, whose message is shown in
            // brackets after the failure text.
            Toast.makeText(clickListener.activity.getApplicationContext(), String.format("%s(%s)", view.getContext().getString(R.string.fail_login), e.getMessage()), Toast.LENGTH_LONG).show();
            clickListener.activity.progressBar.setVisibility(View.INVISIBLE);
            Answers.getInstance().logLogin(new LoginEvent().
                    putCustomAttribute("Name", clickListener.activity.userName).putSuccess(false));
        }
    }
}
