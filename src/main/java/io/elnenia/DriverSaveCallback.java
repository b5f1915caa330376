/*
 * Completion callback for saving a new driver object. On success it shows a short confirmation,
 * adds the driver to the helper's driver list and rebuilds the spinner from that list. On failure
 * it shows a longer error toast.
 */
package io.elnenia;

import android.content.Context;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

class DriverSaveCallback implements SaveCallback {
    final ParseHelper helper;
    final Context context;
    final ParseObject driver;
    final Spinner spinner;

    DriverSaveCallback(ParseHelper helper, Context context, ParseObject driver, Spinner spinner) {
        this.helper = helper;
        this.context = context;
        this.driver = driver;
        this.spinner = spinner;
    }

    @Override
    public void done(ParseException e) {
        if (e == null) {
            Toast.makeText(context, R.string.driver_created_ok, Toast.LENGTH_SHORT).show();

            // Both steps run under the list's lock, so the spinner is built from a list that
            // already holds the added driver.
            synchronized (helper.drivers) {
                helper.drivers.add(driver);
                helper.populateSpinner(spinner);
            }
        } else {
            Toast.makeText(context.getApplicationContext(), R.string.driver_failed_to_create, Toast.LENGTH_LONG).show();
        }
    }
}
