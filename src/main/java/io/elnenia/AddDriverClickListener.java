/*
 * Builds and shows the add-driver dialog from the add_driver layout. Its add button hands the
 * dialog's text field to AddDriverConfirmListener, which reads and checks the name. Its cancel
 * button closes the dialog through CancelDialogListener. Because setCancelable is false, back
 * presses and outside taps don't close the dialog, so one of the two buttons must end it.
 */
package io.elnenia;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

class AddDriverClickListener implements View.OnClickListener
{
    final MainActivity mainActivity;

    AddDriverClickListener(MainActivity owner)
    {
        mainActivity = owner;
    }
    @Override
    public void onClick(View view)
    {
        View customView = LayoutInflater.from(mainActivity)
                .inflate(R.layout.add_driver, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setView(customView);
        // The field is looked up in customView, not in the activity, because it exists only in the
        // inflated dialog layout.
        final EditText driverInput = (EditText) customView.findViewById(R.id.add_driver_edit_text);
        builder.setCancelable(false)
                .setPositiveButton(MainActivity.appContext.getString(R.string.add_choice), new AddDriverConfirmListener(this, driverInput))
                .setNegativeButton(MainActivity.appContext.getString(R.string.cancel_choice), new CancelDialogListener(this));

        builder.create().show();
    }
}
