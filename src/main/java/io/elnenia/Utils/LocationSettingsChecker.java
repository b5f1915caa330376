/*
 * Runs a location settings check for a CoarseLocationActivity on a worker thread, blocking until
 * the result arrives. When a resolution is required, it opens the system resolution dialog with
 * request code 20 if an activity is given. With no activity, it posts notification 11, which opens
 * LocSettingsReqActivity with the owner's needGPS flag. Every other status, failures included,
 * goes to owner.onLocationSettingsOk.
 */
package io.elnenia.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import io.elnenia.LocSettingsReqActivity;
import io.elnenia.R;

/*package*/ class LocationSettingsChecker implements Runnable {

    final CoarseLocationActivity owner;
    final Activity activity;
    final LocationSettingsRequest settingsRequest;

    /*package*/ LocationSettingsChecker(CoarseLocationActivity locationActivity, Activity activity, LocationSettingsRequest settingsRequest) {
        this.owner = locationActivity;
        this.activity = activity;
        this.settingsRequest = settingsRequest;
    }

    @Override
    public void run() {

        // In service mode, waits for Wi-Fi to report enabled, with a limit of 2000, before
        // checking, giving the Wi-Fi that startTracking may have switched on time to come up.
        if (activity == null) {
            KarzUtils.waitForWifiState(owner.context, true, 2000);
        }


        // await blocks the calling thread, which is why checkLocationSettings runs this Runnable
        // on its own thread.
        Result locationSettingsResult = LocationServices.SettingsApi.checkLocationSettings(owner.apiClient, settingsRequest).await();

        KarzUtils.log(Log.DEBUG, "KarzLocationUtilCoarse", "CheckLocationSettings RESULT: " + locationSettingsResult.getStatus().getStatusMessage());
        try {
            if (locationSettingsResult.getStatus().getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                KarzUtils.logToFile(Log.INFO, "KarzLocationUtilCoarse", "CheckLocationSettings are NOT OK " + (activity != null ? "Requesting user for resolution" : ""));
                if (activity != null) {
                    locationSettingsResult.getStatus().startResolutionForResult(activity, 20);
                }
                else {
                    // Without an activity, no resolution dialog can be started, so the user gets a
                    // notification that opens a settings-request activity.
                    Intent nIntent = new Intent(owner.context, LocSettingsReqActivity.class);
                    nIntent.putExtra("needGPS", owner.useGps);
                    KarzUtils.showNotification(owner.context, owner.context.getString(R.string.notif_loc_settings_network), owner.context.getString(R.string.notif_loc_settings), 11, nIntent);
                }
            }
            else {
                KarzUtils.log(Log.DEBUG, "KarzLocationUtilCoarse", "CheckLocationSettings are OK");
                owner.onLocationSettingsOk();
            }
        } catch (IntentSender.SendIntentException e) {

        }
    }



}
