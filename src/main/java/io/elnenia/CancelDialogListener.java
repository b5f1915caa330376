package io.elnenia;

import android.content.DialogInterface;

/**
 * Closes the add-driver dialog without adding anything.
 */
class CancelDialogListener implements DialogInterface.OnClickListener
{
    final AddDriverClickListener addDriverDialog;

    CancelDialogListener(AddDriverClickListener owner)
    {
        addDriverDialog = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
