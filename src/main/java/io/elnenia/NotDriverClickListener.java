/*
 * Click handler for the "not the driver" choice: it cancels the countdown task, logs the choice,
 * reports a not-driving event through the activity and closes the activity.
 */
package io.elnenia;

import android.util.Log;
import android.view.View;

import io.elnenia.Utils.KarzUtils;

class NotDriverClickListener implements View.OnClickListener {
    final AutoStartActitivity activity;
    final AutoStartActitivity.CountDownTask task;

    NotDriverClickListener(AutoStartActitivity activity, AutoStartActitivity.CountDownTask task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        task.cancel(true); /* Stop counter */
        KarzUtils.log(Log.INFO, "AutoStartActitivity", "User is not the driver");
        activity.sendNotDrivingEvent();
        activity.finish();
    }
}
