/*
 * Dialog click handler that opens the system location-source settings screen from the stored
 * MainActivity, whichever button was pressed, without finishing that activity.
 */
package io.elnenia;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    LocationSettingsListener(final MainActivity act)
    {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }


}
