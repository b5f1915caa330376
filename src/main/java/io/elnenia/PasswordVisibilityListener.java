package io.elnenia;

import android.text.InputType;
import android.widget.CompoundButton;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final LoginSignupActivity activity;

    PasswordVisibilityListener(LoginSignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // b is the checked state. The branches differ only in whether TYPE_CLASS_TEXT is combined
        // with the password variation.
        if (!b) {
            // hide password
            activity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            // show password
            activity.passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }
}
