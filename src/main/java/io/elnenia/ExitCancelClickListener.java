/*
 * Dialog button handler that logs the user's choice not to exit and cancels the dialog, leaving
 * the activity running.
 */
package io.elnenia;

import android.content.DialogInterface;

import io.elnenia.Utils.KarzUtils;

class ExitCancelClickListener implements DialogInterface.OnClickListener {
    final WelcomeActivity activity;

    ExitCancelClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        KarzUtils.logInfo("User choose to cancel exit");
        dialog.cancel();
    }
}
