/*
 * Handles the add button of the add-driver dialog. The typed name is logged as typed, then trimmed
 * and passed to ParseHelper.addDriver with the activity and the shared driver spinner, so "  ab "
 * arrives as "ab". When addDriver returns false, a short bad_driver toast appears; when it returns
 * true, nothing more happens here.
 */
package io.elnenia;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import io.elnenia.Utils.KarzUtils;

class AddDriverConfirmListener implements DialogInterface.OnClickListener
{

    final EditText driverInput;
    final AddDriverClickListener addDriverListener;

    AddDriverConfirmListener(AddDriverClickListener owner, EditText editText)
    {
        addDriverListener = owner;
        driverInput = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        KarzUtils.logInfo(driverInput.getText().toString());
        String driver = driverInput.getText().toString().trim();
        boolean driverVerified = ParseHelper.getInstance(null).addDriver(addDriverListener.mainActivity, driver, false, MainActivity.driverSpinner);
        if (!driverVerified)
        {
            Toast.makeText(MainActivity.appContext, R.string.bad_driver, Toast.LENGTH_SHORT).show();
        }
    }
}
