/*
 * Handles the cancel button of the exit dialog: it logs the choice and cancels the dialog, so the
 * app keeps running.
 */
package io.elnenia;

import android.content.DialogInterface;

import io.elnenia.Utils.KarzUtils;

class CancelExitListener implements DialogInterface.OnClickListener{
    final LoginSignupActivity activity;

    CancelExitListener(LoginSignupActivity activity){
        this.activity  = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        KarzUtils.logInfo("User choose to cancel exit");
        dialog.cancel();
    }
}
