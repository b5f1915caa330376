/*
 * Applies the kilometre/mile switch. The new value goes into the static SettingsActivity.isUnitsKm
 * and is saved under "isUnitsKm". The switch's title and matching summary are then set to the
 * chosen unit, and returning true lets the switch keep its new state.
 */
package io.elnenia;

import android.content.SharedPreferences;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;

class UnitsPreferenceListener implements Preference.OnPreferenceChangeListener
{

    final SettingsActivity.MovementSettings settingsFragment;
    final SwitchPreferenceCompat unitsPreference;

    UnitsPreferenceListener(SettingsActivity.MovementSettings fragment, SwitchPreferenceCompat uPreference)
    {
        settingsFragment = fragment;
        unitsPreference = uPreference;

    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        SettingsActivity.isUnitsKm = (Boolean) newValue;
        SharedPreferences.Editor editor = SettingsActivity.preferences.edit();
        editor.putBoolean("isUnitsKm", SettingsActivity.isUnitsKm);
        editor.apply();

        // Only the summary for the current state is set: setSummaryOn when the switch is on,
        // setSummaryOff when it is off.
        if (SettingsActivity.isUnitsKm)
        {
            unitsPreference.setSummaryOn(R.string.km);
            unitsPreference.setTitle(R.string.km);
        }
        else
        {
            unitsPreference.setSummaryOff(R.string.miles);
            unitsPreference.setTitle(R.string.miles);
        }

        return true;
    }
}
