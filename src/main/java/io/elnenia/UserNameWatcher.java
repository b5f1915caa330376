/*
 * Checks the username field on each edit and sets its error label and ok icon. Only the newest
 * character must be a letter or digit for the error to clear. The ok icon needs the whole text to
 * pass isSafeText and be longer than three characters.
 */
package io.elnenia;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class UserNameWatcher implements TextWatcher {
    final LoginSignupActivity activity;

    UserNameWatcher(LoginSignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() != 0) {
            if ((s == null && s.equals("")) && !(s.charAt(s.length() - 1) + "").equals("")) {
                activity.usernameOkIcon.setVisibility(View.INVISIBLE);
            } else {
                // Only the last character is tested, so "a#b" shows the error after "#" and hides
                // it again after "b".
                if (!((s.charAt(s.length() - 1)) + "").matches("[a-zA-Z0-9]+")) {
                    activity.usernameError.setVisibility(View.VISIBLE);
                    activity.usernameError.setText(R.string.signup_bad_user_name);
                    activity.usernameError.setTextColor(Color.RED);
                    activity.usernameOkIcon.setVisibility(View.INVISIBLE);
                } else {
                    activity.usernameError.setVisibility(View.INVISIBLE);
                }

                // The length must exceed 3: "abc" keeps the icon hidden, while "abcd" can show it.
                if (activity.isSafeText(activity,  s + "") && s.length() > 3) {
                    activity.usernameError.setVisibility(View.GONE);
                    activity.usernameOkIcon.setVisibility(View.VISIBLE);
                    activity.usernameOkIcon.setAnimation(activity.zoomInAnimation);
                } else {
                    activity.usernameOkIcon.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // An empty field hides the icon and leaves the error label unchanged.
            activity.usernameOkIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
