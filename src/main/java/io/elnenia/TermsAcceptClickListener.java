/*
 * Accept button handler for the terms screen. Only when the approval box is checked does it store
 * the acceptance together with first-run default settings and move on to the welcome screen.
 * Otherwise it shows a short toast asking for acceptance.
 */
package io.elnenia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

class TermsAcceptClickListener implements View.OnClickListener {
    final TermsOfUseActivity activity;

    TermsAcceptClickListener(TermsOfUseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.approvalCheckBox.isChecked()) {
            // This is the same preferences file, keyed by MainActivity's class name, that the trip
            // list and driver helper read, so these defaults reach them; apply() saves
            // asynchronously.
            SharedPreferences.Editor editor = activity.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE).edit();
            editor.putBoolean("termsApproved", true);
            editor.putInt("noMoveTimeout", 300);
            editor.putInt("autoStart", 2);
            editor.putBoolean("autoStartMoveMent", false);
            editor.putBoolean("isUnitsKm", true);
            editor.apply();

            Intent intent = new Intent(activity.getApplicationContext(), WelcomeActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("type", "MsgWelcome");
            activity.startActivity(intent);
            activity.finish();
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.must_accept, Toast.LENGTH_SHORT).show();
        }
    }
}
