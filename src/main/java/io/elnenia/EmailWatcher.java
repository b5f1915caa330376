/*
 * Checks the signup email field as the user types and copies its local part into the username
 * field. Only the newest character is tested against the allowed set, so an error shown for one
 * bad character clears once a valid one follows. isValidEmail on the whole text decides the ok
 * icon.
 */
package io.elnenia;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class EmailWatcher implements TextWatcher {
    final LoginSignupActivity activity;

    EmailWatcher(LoginSignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() != 0) {
            if ((s == null && s.equals("")) && !(s.charAt(s.length() - 1) + "").equals("")) {
                activity.mailOkIcon.setVisibility(View.INVISIBLE);
            } else {
                if (("" + s).contains("@")) {
                    activity.usernameField.setText(s.toString().split("@")[0]);
                }
                if (!((s.charAt(s.length() - 1)) + "").matches("[a-zA-Z0-9@.]+")) {
                    activity.mailError.setVisibility(View.VISIBLE);
                    activity.mailError.setText(R.string.signup_bad_user_name);
                    activity.mailError.setTextColor(Color.RED);
                    activity.mailOkIcon.setVisibility(View.INVISIBLE);
                } else {
                    activity.mailError.setVisibility(View.INVISIBLE);
                }

                if (activity.isValidEmail(s + "")) {
                    activity.mailError.setVisibility(View.GONE);
                    activity.mailOkIcon.setVisibility(View.VISIBLE);
                    activity.mailOkIcon.setAnimation(activity.zoomInAnimation);
                } else {
                    activity.mailOkIcon.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Empty text hides only the icon; the error label keeps its last state.
            activity.mailOkIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


}
