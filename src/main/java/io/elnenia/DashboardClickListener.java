/*
 * View click handler that hands off to MainActivity.openTripsHistory and ignores the clicked view.
 */
package io.elnenia;

import android.view.View;

class DashboardClickListener implements View.OnClickListener
{
    final MainActivity mainActivity;

    DashboardClickListener(MainActivity owner)
    {
        mainActivity = owner;
    }
    @Override
    public void onClick(View view)
    {
        mainActivity.openTripsHistory();
    }
}
