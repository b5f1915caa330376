/*
 * Receives the result of a background Parse signup. With no error it shows a success toast, adds a
 * driver named after the new user through ParseHelper and opens the next screen. Otherwise it
 * shows the failure message and hides the progress bar so the form can be used again.
 */
package io.elnenia;

import android.view.View;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.SignUpCallback;

class SignupCallback implements SignUpCallback {
    final SignupClickListener clickListener;
    final View view;

    SignupCallback(SignupClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public void done(ParseException e) {
        if (e == null) {
            Toast.makeText(clickListener.activity.context, R.string.success_signup, Toast.LENGTH_LONG).show();
            ParseHelper.getInstance(clickListener.activity.getApplicationContext()).addDriver(clickListener.activity.context, clickListener.activity.userName, true, null);
            clickListener.activity.openNextScreen();
        } else {
            Toast.makeText(clickListener.activity.context, String.format("%s(%s)", view.getContext().getString(R.string.fail_signup), e.getMessage()), Toast.LENGTH_LONG).show();
            clickListener.activity.progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
