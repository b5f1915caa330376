/*
 * Saves the no-movement timeout chosen in settings into the static SettingsActivity.noMoveTimeout
 * and into shared preferences, then reopens the settings with "noMoveTimeoutRefresh".
 */
package io.elnenia;

import android.content.SharedPreferences;
import android.support.v7.preference.Preference;

class NoMoveTimeoutListener implements Preference.OnPreferenceChangeListener
{

    final SettingsActivity.MovementSettings settingsFragment;

    NoMoveTimeoutListener(SettingsActivity.MovementSettings fragment)
    {
        settingsFragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Stored in seconds, chosen in minutes
        SettingsActivity.noMoveTimeout = Integer.valueOf(newValue.toString()) * 60;
        // A choice of "5" is stored as 300 under "noMoveTimeout"; a value that isn't a decimal
        // integer makes Integer.valueOf throw.
        SharedPreferences.Editor editor = SettingsActivity.preferences.edit();
        editor.putInt("noMoveTimeout", SettingsActivity.noMoveTimeout);
        editor.apply();

        settingsFragment.openSettings("noMoveTimeoutRefresh");


        return true;
    }

}
