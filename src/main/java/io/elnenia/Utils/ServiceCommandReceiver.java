/*
 * Turns command strings broadcast to the service into calls on KarzService. The "message" extra
 * selects the action: start a manual or automatic trip, end a trip, reload the no-move timeout and
 * log it as an analytics event, reapply the auto-start setting, or reset the do-not-disturb timer.
 * Unrecognised messages do nothing.
 */
package io.elnenia.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.elnenia.ParseHelper;

class ServiceCommandReceiver extends BroadcastReceiver {
    final KarzService service;

    ServiceCommandReceiver(KarzService karzService) {
        service = karzService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch calls equals on this value, so each broadcast must carry a "message" extra.
        String message = intent.getStringExtra("message");
        String action = intent.getAction();
        KarzUtils.log(Log.DEBUG, "KarzService", "Message received: " + message + " action: " + action);

        // "Start" and "Auto-Start" differ only in the flag passed to startTrip.
        if (message.equals("Start") || message.equals("Auto-Start")) {

            service.startTrip(message.equals("Auto-Start"));

        } else if (message.equals("Stop") || ("action.stop".equals(action) && service.recorder.isRunning())) {

            // Reached for a "Stop" message, or for the "action.stop" action while the recorder is
            // running; the message test is evaluated first.
            service.endTrip();

        } else if (message.equals("noMoveTimeoutRefresh")) {

            // loadState rereads the stored settings, so the timeout logged and sent below is the
            // new value.
            service.loadState();
            Answers.getInstance().logCustom(new CustomEvent("SetNewTimeout")
                    .putCustomAttribute("UserName", ParseHelper.getUserName())
                    .putCustomAttribute("Timeout", service.noMoveTimeout));
            KarzUtils.logInfo("NoMove timeout set to:" + String.valueOf(service.noMoveTimeout));

        } else if (message.equals("autoStartRefresh")) {

            KarzUtils.logInfo("autoStart value changed");
            // Reapplies the auto-start preference after it changes.
            service.applyAutoStartSetting();

        } else if (message.equals("notDriving")) {

            KarzUtils.logInfo("user is not driving");
            // Restarts the do-not-disturb countdown when the user says they are not driving.
            service.resetDndTimer();

        }
    }
}
