/*
 * Checks the password field on each edit and sets its error label and ok icon. Only the last typed
 * character must be a letter or digit, so a bad character's error disappears as soon as a valid
 * one follows. The whole text is then judged by the activity's isValidUsername.
 */
package io.elnenia;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class PasswordWatcher implements TextWatcher {
    final LoginSignupActivity activity;

    PasswordWatcher(LoginSignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() != 0) {
            if ((s == null && s.equals("")) && !(s.charAt(s.length() - 1) + "").equals("")) {
                activity.passwordOkIcon.setVisibility(View.INVISIBLE);
            } else {
                // This is narrower than the email rule: "@" and "." are rejected here, so "abc."
                // shows the error.
                if (!((s.charAt(s.length() - 1)) + "").matches("[a-zA-Z0-9]+")) {
                    activity.passwordError.setVisibility(View.VISIBLE);
                    activity.passwordError.setText(R.string.signup_bad_user_name);
                    activity.passwordError.setTextColor(Color.RED);
                    activity.passwordOkIcon.setVisibility(View.INVISIBLE);
                } else {
                    activity.passwordError.setVisibility(View.INVISIBLE);
                }
                if (activity.isValidUsername(s + "")) {
                    activity.passwordError.setVisibility(View.GONE);
                    activity.passwordOkIcon.setVisibility(View.VISIBLE);
                    activity.passwordOkIcon.setAnimation(activity.zoomInAnimation);
                } else {
                    activity.passwordOkIcon.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Clearing the field hides the icon but leaves the error label as it was.
            activity.passwordOkIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
