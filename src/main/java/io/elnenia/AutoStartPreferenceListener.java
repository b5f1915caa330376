package io.elnenia;

import android.content.SharedPreferences;
import android.support.v7.preference.Preference;

import io.elnenia.Utils.LocationRequestHelper;

/**
 * Turning auto-start on copies the current auto-start value into "autoStart" and starts a location
 * request. Turning it off writes 0 under the same key.
 */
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
            settingsFragment.autoStartPreference.a(true);

            if (settingsFragment.autoStartPreference.m() != null)
            {
                // Only runs when a value exists; the value must be integer text.
                editor.putInt("autoStart", Integer.valueOf(settingsFragment.autoStartPreference.m()));
                editor.apply();
            }

            // The request helper is kept in a static field and started at once.
            SettingsActivity.pendingLocationRequest = new LocationRequestHelper(settingsFragment.i(), false, true);
            SettingsActivity.pendingLocationRequest.start();
        }
        else
        {
            settingsFragment.autoStartPreference.a(false);
            editor.putInt("autoStart", 0);
            editor.apply();
        }

        // Reopens the settings so the changed state is shown.
        settingsFragment.openSettings("autoStartRefresh");
        return true;
    }
}
