/*
 * Reacts to a new choice in the driver spinner. It looks up that driver's record by name, stores
 * the name under "lastDriverChosen" in the preferences, logs it and redraws the dashboard.
 */
package io.elnenia;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import io.elnenia.Utils.KarzUtils;

class DriverSelectedListener implements AdapterView.OnItemSelectedListener {
    final MainActivity activity;

    DriverSelectedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        // Reads the choice from the static spinner, not from the position argument. driverByName
        // may return null, and the log line below handles that case.
        activity.driverStats = ParseHelper.getInstance(null).driverByName((String) MainActivity.driverSpinner.getSelectedItem());
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putString("lastDriverChosen", (String) MainActivity.driverSpinner.getSelectedItem());
        editor.apply();
        KarzUtils.logInfo("Current driver changed to:" + (activity.driverStats == null ? "NULL" : activity.driverStats.getString("name")));
        activity.switchDashboard();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
        KarzUtils.logInfo("Current driver is not selected");
    }
}
