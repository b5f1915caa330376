/*
 * Turns fused location updates into trip data for a service. startTracking resets the counters,
 * reads the distance unit from preferences, connects the Google API client and starts a monitor
 * thread. Once the client connects, onConnected takes the last known fix and subscribes to
 * updates. Each update is written to the service's recorder, converted to km/h or mph, added to
 * the running distance when it passes speed and accuracy filters, and reported to the service as
 * moving or stopped. The monitor thread wakes every 30 seconds and reads lastMovementTime, the
 * same field the location callback updates, to detect a no-movement timeout.
 */
package io.elnenia.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.elnenia.MainActivity;
import io.elnenia.config.SupportConfig;

public class BaseLocationActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, SupportConfig {

    /***
     * Private fields
     */
    private boolean connectionFailed = false;
    /**
     * Milliseconds from SystemClock.elapsedRealtime at the last detected movement; isTimedOut
     * subtracts it from the current elapsed time.
     */
    private long lastMovementTime = 0;
    private float currentSpeed = 0;
    private String distanceText = "";

    private NoMovementMonitor noMovementMonitor;
    /**
     * Metres summed from Location.distanceTo. The compound += truncates each new sum to int, so 0
     * + 7.9 gives 7 and 7 + 7.9 gives 14.
     */
    private int totalDistance;
    private boolean useKilometers;

    /**
     * Protected fields
     */
    protected GoogleApiClient apiClient;
    protected Location lastLocation;
    protected LocationRequest locationRequest;
    /**
     * onConnected, onLocationChanged, isTimedOut and the monitor all cast this to KarzService, so
     * on those paths it must be that service.
     */
    protected Context context;

    /**
     * Constructors
     */

    @Deprecated
    public BaseLocationActivity() {
    }

    /**
     * Builds the client without connecting it; the connection is made later, by startTracking
     * through requestLocation.
     */
    public BaseLocationActivity(Context context) {
        this.context = context;
        buildApiClient();
    }


    public void stopTracking() {
        stopMonitor();
        removeLocationUpdates();
    }

    /**
     * Called once per trip. requestLocation only starts an asynchronous connect, so the unit
     * preference read after it is normally set before the first update arrives.
     */
    public void startTracking() {
        lastMovementTime = SystemClock.elapsedRealtime();
        totalDistance = 0;
        distanceText = "0";
        currentSpeed = 0;
        requestLocation();
        // Uses the preferences file named after MainActivity; "isUnitsKm" defaults to kilometres
        // when the key is absent.
        SharedPreferences settings = context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        useKilometers = settings.getBoolean("isUnitsKm", true);
        // Cancelling first means a repeated startTracking replaces the running monitor instead of
        // adding a second thread.
        stopMonitor();
        startMonitor();
    }

    private void startMonitor() {
        noMovementMonitor = new NoMovementMonitor();
        noMovementMonitor.start();
    }

    /**
     * Does nothing when no monitor has been started yet.
     */
    private void stopMonitor() {
        if (noMovementMonitor != null) {
            noMovementMonitor.cancel(true);
        }
    }

    /**
     * Methods
     */

    // GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(final Bundle bundle) {

        KarzUtils.logInfo("onConnected");

        // getLastLocation returns null when no fix is cached; in that case nothing is reported
        // until the first update arrives.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation != null) {
            KarzUtils.logInfo("Location onConnected");
            ((KarzService) context).handleMovement(true);
        }
        // Uses the locationRequest built in connectWithPriority, which runs before
        // apiClient.connect, so the request exists by the time this callback fires.
        requestUpdates();

    }

    // GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnectionSuspended(final int i) {
        KarzUtils.logInfo("onConnectionSuspended");
    }

    // LocationListener
    @Override
    public void onLocationChanged(Location newLocation) {
        KarzUtils.log(Log.DEBUG, "Karz", "handleNewLocation: provider=" + newLocation.getProvider() + "\taccuracy=" + newLocation.hasAccuracy());
        boolean isOnTrip = true;

        // Every step below, including speed, distance and the movement report, runs only while the
        // service has a recorder; without one, updates are dropped.
        if (((KarzService) context).getRecorder() != null) {
            ((KarzService) context).getRecorder().writeSample(
                    13121973,
                    System.currentTimeMillis() + "," +
                            newLocation.getTime() + "," +
                            newLocation.getProvider() + "," +
                            newLocation.getAccuracy() + "," +
                            newLocation.hasAccuracy() + "," +
                            newLocation.getLatitude() + "," +
                            newLocation.getLongitude() + "," +
                            newLocation.getAltitude() + "," +
                            newLocation.hasAltitude() + "," +
                            newLocation.getBearing() + "," +
                            newLocation.hasBearing() + "," +
                            newLocation.getSpeed() + "," +
                            newLocation.hasSpeed() +
                            "\n");


            // Converts m/s to km/h, or to mph with the 0.621371192 factor, and rounds. For example
            // 13.9 m/s gives 50.04, stored as 50 km/h, or 31.09, stored as 31 mph. Fixes whose
            // accuracy is 20 m or worse leave currentSpeed as it was; accurate fixes without a
            // speed set it to 0.
            if (newLocation.hasAccuracy() && newLocation.getAccuracy() < 20) {
                if (useKilometers) {
                    currentSpeed = newLocation.hasSpeed() ? Math.round(newLocation.getSpeed() * 3600 / 1000) : 0;
                } else {
                    currentSpeed = newLocation.hasSpeed() ? Math.round(newLocation.getSpeed() * 3600 / 1000 * 0.621371192) : 0;
                }
            }

            if (lastLocation != null) {
                float distance = newLocation.distanceTo(lastLocation);


                // Distance is counted only for a jump of more than 5 m, a reported speed above 5
                // m/s (18 km/h) and accuracy better than 20 m.
                if (distance > 5 && newLocation.hasSpeed() && newLocation.getSpeed() > 5  && newLocation.hasAccuracy() && newLocation.getAccuracy() < 20) {
                    totalDistance += distance;
                    if (useKilometers) {
                        distanceText = KarzUtils.formatDistance(totalDistance, context);
                    } else {
                        distanceText = KarzUtils.formatDistanceMiles(totalDistance, context);
                    }
                }
                long currentMoveTime = SystemClock.elapsedRealtime();
                // Movement means more than 10 m from the anchor, or a reported speed above 5 m/s.
                // The anchor lastLocation advances only on movement, so slow drift builds up
                // against a fixed point until it passes 10 m.
                if (distance > 10 || (newLocation.hasSpeed() && newLocation.getSpeed() > 5)) {
                    KarzUtils.log(Log.VERBOSE, "Karz", "Moving!");
                    lastLocation = newLocation;
                    lastMovementTime = currentMoveTime;
                } else {
                    // With no movement past the timeout, the updates are removed and the client is
                    // disconnected, and the service is told the trip is over.
                    if (isTimedOut(currentMoveTime)) {
                        removeLocationUpdates();
                        isOnTrip = false;
                    }
                }
            } else {
                // The first fix only becomes the anchor, and it starts the movement clock.
                KarzUtils.log(Log.DEBUG, "Karz", "mLastLocation==null");
                lastLocation = newLocation;
                lastMovementTime = SystemClock.elapsedRealtime();
            }
            ((KarzService) context).handleMovement(isOnTrip);


        }
    }

    // GoogleApiClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {

        // connectionFailed is set on both branches, so only the first failure is handled; after
        // it, requestLocation also stops trying to connect.
        if (!connectionFailed) {
            // A resolution can only be started from an Activity; a service context takes the
            // error branch.
            if (connectionResult.hasResolution() && context instanceof Activity) {
                try {
                    connectionFailed = true;
                    connectionResult.startResolutionForResult((Activity) context, 1001);
                } catch (final IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, this reconnects straight away.
                    apiClient.connect();
                }
            } else {
                //Error
                showErrorDialog(connectionResult.getErrorCode());
                connectionFailed = true;
                KarzUtils.logInfo("Location services connection failed with code " + connectionResult.getErrorCode());
            }
        }
    }

    /**
     * Registers this object for both the connection callbacks and the failure callbacks. It must
     * run before requestLocation, connectWithPriority or requestUpdates, all of which use
     * apiClient.
     */
    protected synchronized void buildApiClient() {

        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void requestLocation() {
        if (!connectionFailed) {
            connectWithPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Asks for updates about once a second and accepts them as often as every 100 ms. The request
     * is built before connect because onConnected passes it to requestUpdates.
     */
    protected void connectWithPriority(final int priority) {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(priority);
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(100L);
        apiClient.connect();
    }

    protected void removeLocationUpdates() {
        // Only a connected client is unsubscribed and disconnected; a client that is still
        // connecting is left as it is.
        if ((apiClient != null) && (apiClient.isConnected())) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
    }

    protected void requestUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    private boolean isTimedOut(final long currentMoveTime) {
        // Whole seconds since the last movement, compared strictly with the service's Integer
        // timeout. For example, movement at 100000 ms and now 400500 ms gives 300 s; with a 300 s
        // timeout that is not yet timed out.
        Integer timeout = ((KarzService) context).getNoMoveTimeout();
        long secondsSinceMovement = (currentMoveTime - lastMovementTime) / 1000;

        KarzUtils.log(Log.DEBUG, "noMovementTimeoutReached: ", "Passed: " + secondsSinceMovement);
        if (secondsSinceMovement > timeout) {
            return true;
        }
        return false;
    }

    /**
     * Background check on a 30-second period. An interrupt during the sleep is only logged, and
     * the loop falls through to the cancellation test. While timed out it reports the trip as
     * stopped on every cycle, but it does not remove the location updates.
     */
    private class NoMovementMonitor extends CancellableThread {
        public NoMovementMonitor()

        {
            super("NoMovementMonitor");
        }

        @Override
        public void doWork() {
            while (!isCancelled()) {

                try {
                    Thread.sleep(30000L);
                } catch (final InterruptedException e) {
                    KarzUtils.log(Log.INFO, "NoMovementMonitor", "Interrupted");
                }
                // Checking again after the sleep means a cancel that arrives while the thread
                // sleeps skips the timeout report.
                if (isCancelled()) {
                    break;
                }

                long currentMoveTime = SystemClock.elapsedRealtime();
                if (isTimedOut(currentMoveTime)) {
                    KarzUtils.log(Log.DEBUG, "NoMovementMonitor", "noMovementTimeoutReached");
                    ((KarzService) context).handleMovement(false);
                } else {
                    KarzUtils.log(Log.VERBOSE, "NoMovementMonitor", "Still hasn't reached noMovementTimeout");
                }
            }
        }
    }


    /* Creates a dialog for an error message */
    private void showErrorDialog(final int errorCode) {
        final LocationErrorDialogFragment dialogFragment = new LocationErrorDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(bundle);
    }

    /**
     * Reads the error code from the "dialog_error" argument and builds the Play services error
     * dialog, using the same request code 1001 that onConnectionFailed uses.
     */
    public static class LocationErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final int errorCode = getArguments().getInt("dialog_error");
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, 1001);
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
        }
    }


    public float getSpeed() {
        return currentSpeed;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public long getLastMovementTime() {
        return lastMovementTime;
    }

    /**
     * True only when the client has been built and is currently connected.
     */
    public boolean isConnected() {
        return apiClient != null && apiClient.isConnected();
    }
}
