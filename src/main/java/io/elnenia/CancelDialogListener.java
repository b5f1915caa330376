/*
 * Cancel button of the dialog built in AddDriverClickListener. It only cancels the dialog, so no
 * driver is added.
 */
package io.elnenia;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener
{
    final AddDriverClickListener addDriverListener;

    CancelDialogListener(AddDriverClickListener owner)
    {
        addDriverListener = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
