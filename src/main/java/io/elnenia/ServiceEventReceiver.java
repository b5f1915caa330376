/*
 * Turns broadcast messages about recording into MainActivity updates. Each intent's "message"
 * extra picks the action, and its "data" extra supplies text. Recorder on and off events reload
 * preferences and refresh the dashboard and controls, with a toast only on start. A failed start
 * only shows a toast. The three tv* messages copy data into the speed, distance and time fields,
 * and "play" simulates a tap on the play button. Any other message is only logged.
 */
package io.elnenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import io.elnenia.Utils.KarzUtils;

class ServiceEventReceiver extends BroadcastReceiver
{
    final MainActivity mainActivity;

    ServiceEventReceiver(MainActivity owner)
    {
        mainActivity = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String message = intent.getStringExtra("message");
        String data = intent.getStringExtra("data");

        KarzUtils.log(Log.DEBUG, "Karz", "Message received: " + message);

        if (message.equals("recorderIsOn"))
        {
            mainActivity.loadPreferences();
            mainActivity.switchDashboard();
            mainActivity.updateControlsState();
            Toast.makeText(context, R.string.trip_started, Toast.LENGTH_SHORT).show();
        }
        else if (message.equals("recorderIsOff"))
        {
            mainActivity.loadPreferences();
            mainActivity.switchDashboard();
            mainActivity.updateControlsState();
        }
        else if (message.equals("recorderIsOnFailed"))
        {
            Toast.makeText(context, R.string.trip_start_failed, Toast.LENGTH_SHORT).show();
        }
        else if (message.equals("tvSpeed"))
            mainActivity.gradeOrSpeedText.setText(data);
        else if (message.equals("tvDistance"))
            mainActivity.distanceText.setText(data);
        else if (message.equals("tvTime"))
            mainActivity.timeText.setText(data);
        else if (message.equals("play"))
            mainActivity.playButton.performClick();
        else if ((message.equals("ActivityRecognition")) && mainActivity.isDevMode())
        {
            // Activity recognition text is shown only while the activity is in dev mode; otherwise
            // the message is dropped.
            mainActivity.activityText.setText(data);
        }

    }
}
