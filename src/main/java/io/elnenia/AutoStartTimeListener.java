/*
 * Saves a new auto-start list choice. The string value is parsed to an int, kept in
 * SettingsActivity.autoStart and written under "autoStart". The fragment then reopens its settings
 * with "autoStartRefresh", and returning true lets the preference keep the new value.
 */
package io.elnenia;

import android.content.SharedPreferences;
import android.support.v7.preference.Preference;

class AutoStartTimeListener implements Preference.OnPreferenceChangeListener
{
    final SettingsActivity.MovementSettings settingsFragment;

    AutoStartTimeListener(SettingsActivity.MovementSettings fragment)
    {
        settingsFragment = fragment;
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        SettingsActivity.autoStart = Integer.valueOf(newValue.toString());
        SharedPreferences.Editor editor = SettingsActivity.preferences.edit();
        editor.putInt("autoStart", SettingsActivity.autoStart);
        editor.apply();

        settingsFragment.openSettings("autoStartRefresh");
        return true;
    }
}
