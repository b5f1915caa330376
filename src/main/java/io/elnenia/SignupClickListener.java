/*
 * Handles the signup button by reading the three form fields into the activity. Only if the user
 * name, email and password all pass validation does it create a Parse user and sign it up in the
 * background, with SignupCallback handling the result. When any check fails, it runs each check
 * again on its own so every field gets its own error label or ok icon. It then shows a
 * missing-fields toast if any field is empty.
 */
package io.elnenia;

import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import com.parse.ParseACL;
import com.parse.ParseUser;

class SignupClickListener implements View.OnClickListener {
    final LoginSignupActivity activity;

    SignupClickListener(LoginSignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // userName comes from usernameField, userPassword from passwordField and userEmail from
        // mailField. Below, userName becomes the Parse username and userEmail the email.
        activity.userName = activity.usernameField.getText().toString();
        activity.userPassword = activity.passwordField.getText().toString();
        activity.userEmail = activity.mailField.getText().toString();

        // The password text is judged by isValidUsername. All three checks must pass before any
        // network call is made.
        if (activity.isSafeText(activity,  activity.userName) && activity.isValidEmail(activity.userEmail) && activity.isValidUsername(activity.userPassword)) {
            activity.passwordOkIcon.setVisibility(View.VISIBLE);
            activity.mailOkIcon.setVisibility(View.VISIBLE);
            activity.usernameOkIcon.setVisibility(View.VISIBLE);
            activity.progressBar.setVisibility(View.VISIBLE);
            ParseUser user = new ParseUser();
            user.setUsername(activity.userName);
            user.setPassword(activity.userPassword);
            user.setEmail(activity.userEmail);
            // The ACL grants read access to the "admins" role; no other access is set on it here.
            ParseACL acl = new ParseACL();
            acl.setRoleReadAccess("admins", true);
            user.setACL(acl);
            user.signUpInBackground(new SignupCallback(this, view));
        } else {
            // Each field is checked separately, so two bad fields both show errors at once, not
            // just the first one found.
            if (!activity.isSafeText(activity,  activity.userName)) {
                activity.usernameError.setVisibility(View.VISIBLE);
                activity.usernameError.setText(R.string.signup_bad_user_name);
                activity.usernameError.setTextColor(Color.RED);
                activity.usernameOkIcon.setVisibility(View.INVISIBLE);
            } else {
                activity.usernameError.setVisibility(View.GONE);
                activity.usernameOkIcon.setVisibility(View.VISIBLE);
                activity.usernameOkIcon.setAnimation(activity.zoomInAnimation);
            }
            if (!activity.isValidEmail(activity.userEmail)) {
                activity.mailError.setVisibility(View.VISIBLE);
                activity.mailError.setText(R.string.signup_bad_mail);
                activity.mailError.setTextColor(Color.RED);
                activity.mailOkIcon.setVisibility(View.INVISIBLE);
            } else {
                activity.mailError.setVisibility(View.GONE);
                activity.mailOkIcon.setVisibility(View.VISIBLE);
                activity.mailOkIcon.setAnimation(activity.zoomInAnimation);
            }
            if (!activity.isValidUsername(activity.userPassword)) {
                activity.passwordError.setVisibility(View.VISIBLE);
                activity.passwordError.setText(R.string.signup_bad_password);
                activity.passwordError.setTextColor(Color.RED);
                activity.passwordOkIcon.setVisibility(View.INVISIBLE);
            } else {
                activity.passwordError.setVisibility(View.GONE);
                // The black text colour is reset only for the password label; the other valid
                // branches just hide their label.
                activity.passwordError.setTextColor(Color.BLACK);
                activity.passwordOkIcon.setVisibility(View.VISIBLE);
                activity.passwordOkIcon.setAnimation(activity.zoomInAnimation);
            }
            // Shown in addition to the per-field labels when at least one field was left empty.
            if (activity.userName.equals("") || activity.userPassword.equals("") || activity.userEmail.equals("")) {
                Toast.makeText(activity.context, R.string.signup_missing, Toast.LENGTH_LONG).show();
            }
        }
    }
}
