/*
 * Shows a short driver_deny_settings toast on the settings activity. As a Runnable, it can be
 * posted to run on the UI thread.
 */
package io.elnenia;

import android.widget.Toast;

class DenyToastRunnable implements Runnable
{

    final SettingsActivity settingsActivity;

    DenyToastRunnable(SettingsActivity owner)
    {
        settingsActivity = owner;
    }
    @Override
    public void run()
    {
        Toast.makeText(settingsActivity, R.string.driver_deny_settings, Toast.LENGTH_SHORT).show();
    }
}
