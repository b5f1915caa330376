/*
 * Reacts to the auto-start switch in the movement settings. The new value goes into the static
 * SettingsActivity.autoStartMoveMent and is saved under "autoStartMoveMent". Turning it on enables
 * the auto-start list, copies the list's current choice into "autoStart", and starts location
 * tracking through a CoarseLocationActivity kept in SettingsActivity.pendingLocationRequest.
 * Turning it off disables the list and saves 0. In both cases the fragment then reopens its
 * settings with "autoStartRefresh", and returning true accepts the change.
 */
package io.elnenia;

import android.content.SharedPreferences;
import android.support.v7.preference.Preference;

import io.elnenia.Utils.CoarseLocationActivity;

class AutoStartPreferenceListener implements Preference.OnPreferenceChangeListener
{
    final SettingsActivity.MovementSettings settingsFragment;

    AutoStartPreferenceListener(SettingsActivity.MovementSettings fragment)
    {
        settingsFragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        SettingsActivity.autoStartMoveMent = (Boolean) newValue;
        SharedPreferences.Editor editor = SettingsActivity.preferences.edit();
        editor.putBoolean("autoStartMoveMent", SettingsActivity.autoStartMoveMent);
        editor.apply();

        if (SettingsActivity.autoStartMoveMent)
        {
            settingsFragment.autoStartPreference.setEnabled(true);

            if (settingsFragment.autoStartPreference.getValue() != null)
            {
                // List values are strings, so a choice of "10" is saved as the int 10.
                editor.putInt("autoStart", Integer.valueOf(settingsFragment.autoStartPreference.getValue()));
                editor.apply();
            }

            SettingsActivity.pendingLocationRequest = new CoarseLocationActivity(settingsFragment.getActivity(), false, true);
            SettingsActivity.pendingLocationRequest.startTracking();
        }
        else
        {
            settingsFragment.autoStartPreference.setEnabled(false);
            editor.putInt("autoStart", 0);
            editor.apply();
        }

        settingsFragment.openSettings("autoStartRefresh");
        return true;
    }
}
