/*
 * View click handler that opens MainActivity's logout dialog, the same action as
 * UsernameClickListener.
 */
package io.elnenia;

import android.view.View;

class LogoutClickListener implements View.OnClickListener
{
    final MainActivity mainActivity;

    LogoutClickListener(MainActivity owner)
    {
        mainActivity = owner;
    }

    @Override
    public void onClick(View view)
    {
        mainActivity.showLogoutDialog();
    }
}
