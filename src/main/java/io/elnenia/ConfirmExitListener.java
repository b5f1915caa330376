/*
 * Handles the confirm button of the exit dialog: it logs the choice, dismisses the dialog, then
 * ends the whole process with System.exit(0).
 */
package io.elnenia;

import android.content.DialogInterface;

import io.elnenia.Utils.KarzUtils;

class ConfirmExitListener implements DialogInterface.OnClickListener{
    final LoginSignupActivity activity;

    ConfirmExitListener(LoginSignupActivity activity){
        this.activity  = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        KarzUtils.logInfo("User confirmed exit");
        dialog.dismiss();
        System.exit(0);
    }
}
