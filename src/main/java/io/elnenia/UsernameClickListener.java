/*
 * Tapping the user name opens MainActivity's logout dialog, the same action as
 * LogoutClickListener.
 */
package io.elnenia;

import android.view.View;

class UsernameClickListener implements View.OnClickListener
{
    final MainActivity mainActivity;

    UsernameClickListener(MainActivity owner)
    {
        mainActivity = owner;
    }
    @Override
    public void onClick(View view)
    {
        mainActivity.showLogoutDialog();
    }
}
