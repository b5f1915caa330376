/*
 * Click handler for the "not in a vehicle" choice: it cancels the countdown, logs the choice and
 * reports a not-driving event, then branches on whether detection came from movement.
 */
package io.elnenia;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import io.elnenia.Utils.KarzUtils;

class NotInVehicleClickListener implements View.OnClickListener {
    final AutoStartActitivity activity;
    final AutoStartActitivity.CountDownTask task;

    NotInVehicleClickListener(AutoStartActitivity activity, AutoStartActitivity.CountDownTask task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        /* Stop counter */
        task.cancel(true);
        KarzUtils.log(Log.INFO, "AutoStartActitivity", "False detection ("+activity.usingMovement+")");
        activity.sendNotDrivingEvent();

        // Movement-based detection is reported as an error with a toast and the screen closes;
        // otherwise the activity's location screen is started instead of finishing here.
        if (activity.usingMovement) {
            // Report the false detection
            KarzUtils.reportError(new Exception("Driving false detection reported"), "FalseDetectionReported");
            Toast.makeText(activity, R.string.false_detection_report_sent, Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {

            activity.startLocationActivity();
        }
    }

}
