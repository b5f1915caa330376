package io.elnenia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

class WelcomeContinueClickListener implements View.OnClickListener {
    final WelcomeActivity activity;

    WelcomeContinueClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Stored before the connection check, so the welcome counts as seen even when the user
        // cannot go on yet.
        SharedPreferences.Editor editor = activity.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("welcomeSeen", true); //Welcome screen was seen.
        editor.apply();

        if (activity.checkConnection(activity.context)) {
            Intent intent = new Intent(activity, MainActivity.class);
            // An existing main screen is brought forward, and the welcome screen is finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
