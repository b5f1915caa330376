/*
 * Dialog button that logs the user backing out of exit and cancels the dialog, so nothing else
 * happens and the activity keeps running.
 */
package io.elnenia;

import android.content.DialogInterface;

import io.elnenia.Utils.KarzUtils;

class CancelChoiceListener implements DialogInterface.OnClickListener
{
    final MainActivity mainActivity;

    CancelChoiceListener(MainActivity owner)
    {
        mainActivity = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        KarzUtils.logInfo("User choose to cancel exit");
        dialog.cancel();
    }
}
