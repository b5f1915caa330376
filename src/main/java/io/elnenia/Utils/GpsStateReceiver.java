/*
 * Reacts to a broadcast by checking whether GPS is still enabled, but only while the service's
 * recorder exists, is running and is not stopping. If GPS is off at that moment, it ends the trip
 * through the service and posts a notification with ID 3, so a later GPS notice replaces it rather
 * than stacking.
 */
package io.elnenia.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.elnenia.R;

class GpsStateReceiver extends BroadcastReceiver {
    final KarzService service;

    GpsStateReceiver(KarzService karzService) {
        service = karzService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null recorder short-circuits before isRunning() is called, so a broadcast that arrives
        // with no recorder does nothing.
        if (!(service.recorder == null || !service.recorder.isRunning() || service.recorder.isStopping())) {
            boolean isGPS = KarzUtils.isGpsEnabled(context);
            KarzUtils.log(Log.DEBUG, "LocationProvideListener", "IsGPS: " + isGPS);
            if (!isGPS) {
                KarzUtils.log(Log.INFO, "LocationProvideListener", "GPS disabled. Stopping recording.");
                service.endTrip();
                KarzUtils.showNotification(context, service.getString(R.string.gps_turnd_off_when_trip_active), KarzService.appName, 3);
            }
        }
    }
}
