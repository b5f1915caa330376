/*
 * Dialog button handler for confirming exit: it logs the choice, dismisses the dialog first, then
 * finishes the welcome activity it was given.
 */
package io.elnenia;

import android.content.DialogInterface;

import io.elnenia.Utils.KarzUtils;

class ExitConfirmClickListener implements DialogInterface.OnClickListener {
    final WelcomeActivity activity;

    ExitConfirmClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        KarzUtils.logInfo("User confirmed exit");
        dialog.dismiss();
        activity.finish();
    }
}
