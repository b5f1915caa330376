package io.elnenia;

import android.util.Log;
import android.view.View;

import io.elnenia.Utils.KarzUtils;

/**
 * Stops the countdown task before anything else. With GPS on, it sends the auto-start
 * event and closes; otherwise it starts a location check.
 */
class DriverClickListener implements View.OnClickListener
{
    final AutoStartActitivity.CountDownTask task;
    final AutoStartActitivity autoStartActivity;

    DriverClickListener(AutoStartActitivity owner, AutoStartActitivity.CountDownTask autoStartTask)
    {
        autoStartActivity = owner;
        task = autoStartTask;
    }

    @Override
    public void onClick(View view)
    {
        task.cancel(true);
        KarzUtils.log(Log.INFO, "AutoStartActitivity", "User approved he is the driver");
        if (autoStartActivity.gpsEnabled)
        {
            autoStartActivity.sendAutoStartEvent();
            autoStartActivity.finish();
        }
        else
        {
            autoStartActivity.startLocationCheck();
        }
    }
}
