/*
 * Confirm button of the exit dialog. It logs the choice, dismisses the dialog, logs the user out
 * through ParseHelper, and finishes MainActivity, in that order.
 */
package io.elnenia;

import android.content.DialogInterface;

import io.elnenia.Utils.KarzUtils;

class ExitLogoutListener implements DialogInterface.OnClickListener
{
    final MainActivity mainActivity;

    ExitLogoutListener(MainActivity owner)
    {
        mainActivity = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        KarzUtils.logInfo("User confirmed exit");
        dialog.dismiss();
        ParseHelper.getInstance(null).logOut(mainActivity);
        mainActivity.finish();
    }
}
