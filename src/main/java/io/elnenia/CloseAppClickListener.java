/*
 * Dialog button handler that finishes the MainActivity it was given, whichever dialog or button
 * fired it.
 */
package io.elnenia;

import android.content.DialogInterface;

class CloseAppClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    CloseAppClickListener(final MainActivity main)
    {
        activity = main;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
