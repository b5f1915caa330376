package io.elnenia;

import android.view.View;

import com.parse.ParseUser;

class LoginClickListener implements View.OnClickListener {
    final LoginSignupActivity activity;

    LoginClickListener(LoginSignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.userName = activity.usernameField.getText().toString();
        activity.userPassword = activity.passwordField.getText().toString();
        // The callback reads userName back from the activity for analytics, so it must be set
        // before this call.
        ParseUser.logInInBackground(activity.userName, activity.userPassword, new LoginCallback(this, v));
    }
}
