/*
 * Takes short-lived location samples to estimate top speed, either for a service or as an activity
 * of its own. In service mode, the constructor restores a persisted session and stops it if one
 * was left running. startTracking then checks permission, turns Wi-Fi on if it is off, stamps a
 * start time, saves the original Wi-Fi state and start time to shared preferences, and connects at
 * high-accuracy or balanced priority depending on useGps. onConnected keeps the last known fix if
 * it is accurate, then checks location settings on a worker thread; the service path also
 * subscribes to updates. Each update feeds topSpeed, from the fix's own speed or from speed
 * derived between accurate fixes. stopTracking ends at once and restores Wi-Fi, while
 * setTracking(false) counts down fixCountdown first.
 */
package io.elnenia.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import io.elnenia.MainActivity;

import java.util.ArrayList;

public class CoarseLocationActivity extends BaseLocationActivity {

    /**
     * Reset to 3 by each startTracking. Each decrementOrStop(false) lowers it and stops at 0: with
     * 3, the first three calls bring it to 2, 1 and 0, and the fourth call stops tracking.
     */
    private int fixCountdown;
    /**
     * Highest speed seen in m/s; -1 means no speed has been recorded yet.
     */
    private float topSpeed = -1;

    /**
     * After each update holds at most the two most recent fixes that carry a speed; it is trimmed
     * when it reaches three.
     */
    private ArrayList<Location> recentLocations = new ArrayList<Location>();

    /**
     * Stays null until enableWifiForFix or loadState sets it; false means this class turned Wi-Fi
     * on and must turn it off again.
     */
    private Boolean wifiWasEnabled = null;
    /**
     * Wall-clock milliseconds at which tracking began, or -1 when not tracking. Only the service
     * path sets it, and isTracking is derived from it.
     */
    private long trackingStartTime = -1;
    private boolean isActivityCreated = false;
    private boolean hostedInActivity;
    private boolean gpsRequested;
    boolean useGps;


    /*
        Constructors
    */

    @Deprecated
    public CoarseLocationActivity() {
        super();
    }


    public CoarseLocationActivity(final Context context, boolean gps, boolean hostedInActivity) {
        super(context);
        this.hostedInActivity = hostedInActivity;
        gpsRequested = gps;
        // GPS is used when the caller asks for it or when the GPS provider is already enabled;
        // startTracking recomputes this.
        useGps = gps || KarzUtils.isGpsEnabled(context);

        // In service mode, a session persisted by an earlier instance is found here and shut down,
        // restoring Wi-Fi and clearing the keys.
        if (!hostedInActivity) {
            restoreState();
        }
    }

    public CoarseLocationActivity(final Context context) {
        this(context, false, false);
    }

    /*
        ACTIVITY:
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In activity mode the activity is its own context, so the client is rebuilt against it
        // before tracking starts.
        context = this;
        isActivityCreated = true;
        hostedInActivity = true;
        // Same "needGPS" extra that LocationSettingsChecker puts into the notification intent.
        useGps = getIntent().getBooleanExtra("needGPS", false);
        KarzUtils.logToFile(Log.INFO, "KarzLocationUtilCoarse", "onCreate (needGPS:" + useGps + ")");
        buildApiClient();
        startTracking();
    }

    @Override
    public synchronized void startTracking() {
        // Reset before the isTracking check, so calling startTracking mid-session restarts the
        // countdown.
        fixCountdown = 3;

        // Only the service path sets trackingStartTime, so hosted instances never return here.
        if (isTracking()) {
            return;
        }

        if (!hasPermissions()) {
            // No! We are not initiating tracking without proper permissions...
            KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "Cannot initiate. No permissions!");
            return;
        }
        KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "INIT   " + this + "");

        if (!hostedInActivity) {
            useGps = gpsRequested || KarzUtils.isGpsEnabled(context);
            // Records the prior Wi-Fi state before switching it on, so decrementOrStop can switch
            // Wi-Fi off again only if it was off before.
            enableWifiForFix();
            recentLocations.clear();
            lastLocation = null;
            topSpeed = -1;
            trackingStartTime = System.currentTimeMillis();
            // Persisted so that a later instance's restoreState can find and end this session.
            saveState();
        }
        requestLocation();
    }

    private void restoreState() {
        loadState();
        if (isTracking()) {
            KarzUtils.log(Log.INFO, "KarzLocationUtilCoarse", "Restored! Stopping...");
            decrementOrStop(true);
        }
    }

    @Override
    public synchronized void stopTracking() {
        decrementOrStop(true);
    }

    /**
     * forceStop ends tracking at once; otherwise fixCountdown decides between stopping and
     * decrementing. Only the service path restores Wi-Fi and clears the persisted state; both
     * modes release location updates.
     */
    private synchronized void decrementOrStop(boolean forceStop) {
        // A hosted instance never sets trackingStartTime, but its client still has to be released.
        if (isTracking() || hostedInActivity) {
            if (forceStop || fixCountdown <= 0) {
                KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "STOPPED  " + this + "");
                if (!hostedInActivity) {
                    restoreWifi();
                    trackingStartTime = -1;
                    // Removing both keys makes the next loadState leave trackingStartTime at -1.
                    clearState();
                }
                removeLocationUpdates();
            } else {
                fixCountdown--;
            }
        }
    }

    public boolean isTracking() {
        return trackingStartTime > 0;
    }

    private void enableWifiForFix() {
        boolean wifiEnabled = KarzUtils.isWifiEnabled(context);
        if (!wifiEnabled) {
            KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "enableWifi");
            KarzUtils.setWifiEnabled(context, true);
            wifiWasEnabled = false;
        } else {
            wifiWasEnabled = true;
        }
    }

    private void restoreWifi() {
        // Wi-Fi is switched off only when enableWifiForFix found it off and turned it on.
        if (wifiWasEnabled == false) {
            KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "restoreWifi");
            KarzUtils.setWifiEnabled(context, false);
        }
    }

    @Override
    public void onConnected(final Bundle bundle) {
        KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "onConnected");
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        logLocation(location);
        if (isGoodLocation(location)) {
            lastLocation = location;
        }

        // The service path subscribes to updates; the activity path only runs the settings check,
        // with itself as the resolution host.
        if (!hostedInActivity) {
            checkLocationSettings(null);
            requestUpdates();
        } else {
            checkLocationSettings((Activity) context);
        }
    }

    /**
     * Null fixes and fixes without an accuracy are rejected; the 50 m limit is inclusive.
     */
    private boolean isGoodLocation(Location location) {
        boolean result = false;
        if (location != null) {
            if (location.hasAccuracy() && location.getAccuracy() <= 50) {
                KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "Good Location");
                result = true;
            }
            else {
                KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "Inaccurate location: " + location.getAccuracy());
            }
        }
        return result;
    }

    @Override
    protected void requestLocation() {
        // Only request while the client is not yet connected
        if (!apiClient.isConnected()) {
            if (useGps) {
                connectWithPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else {
                connectWithPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            }
        }
    }

    private void logLocation(Location newLocation) {
        if (newLocation == null) {
            KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "handleNewLocation: Null");
        } else {
            KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "handleNewLocation: provider=" + newLocation.getProvider() + "\taccuracy=" + (newLocation.hasAccuracy() ? newLocation.getAccuracy() : "N/A") + "\ttime: " + newLocation.getTime() + "\tspeed: " + (newLocation.hasSpeed() ? newLocation.getSpeed() : "N/A") + "\t" + newLocation.getLatitude() + "," + newLocation.getLongitude());
        }
    }


    @Override
    public void onLocationChanged(final Location newLocation) {
        logLocation(newLocation);

        // A fix that carries its own speed is used whatever its accuracy. A fix without a speed
        // must pass isGoodLocation, and its speed is then derived from lastLocation.
        if (newLocation.hasSpeed()) {
            updateTopSpeed(newLocation, null);
            recentLocations.add(newLocation);
            lastLocation = newLocation;
        } else if (isGoodLocation(newLocation)) {

            if (lastLocation != null) {
                // Writes the derived speed into the fix itself, so later code, and the list, see
                // it as a fix with a speed.
                newLocation.setSpeed(calculateSpeed(newLocation, lastLocation));
                // The list has at most two entries here, so this is the older one when two are
                // present. Speed measured against it spans a wider gap than the one to
                // lastLocation.
                Location prevCoarseLocation = recentLocations.size() > 1 ? recentLocations.get(recentLocations.size()-2) : null;
                updateTopSpeed(newLocation, prevCoarseLocation);
                recentLocations.add(newLocation);
            }
            lastLocation = newLocation;
        }
        // Drops the oldest entry, leaving the two newest.
        if (recentLocations.size() == 3) {
            recentLocations.remove(0);
        }
    }

    private float calculateSpeed(Location newLocation, Location oldLocation) {
        float distance = oldLocation.distanceTo(newLocation);
        // Metres divided by the seconds between fix times; for example 100 m over 8 s gives 12.5
        // m/s. Equal timestamps make the float division return Infinity, or NaN when the distance
        // is also 0.
        float timeDiffSeconds = (float) (newLocation.getTime() - oldLocation.getTime()) / 1000;
        float calculatedSpeed = distance / timeDiffSeconds;
        KarzUtils.log(Log.DEBUG, "KarzLocationUtilCoarse", "Calculated speed: " + calculatedSpeed + " (" + distance + "/" + timeDiffSeconds + ")");
        return calculatedSpeed;
    }

    private boolean updateTopSpeed(Location newLocation, Location prevCoarseLocation) {
        boolean result = false;

        // Passes when the new speed is at least topSpeed, and also when it is NaN, because every
        // comparison with NaN is false.
        if (!(newLocation.getSpeed() < topSpeed)) {
            if (newLocation.getAccuracy() < 20) {
                topSpeed = newLocation.getSpeed();
                KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "Set new top accurate speed: " + topSpeed);
                result = true;
            } else if (prevCoarseLocation != null) {
                float calculatedSpeed = calculateSpeed(newLocation, prevCoarseLocation);
                if (calculatedSpeed > topSpeed) {
                    // The wider-span estimate is capped by the fix's own speed. With an own speed
                    // of 14 and a calculated 12, topSpeed becomes 12; if topSpeed was already 13,
                    // the calculated 12 is not larger and nothing changes.
                    topSpeed = Math.min(calculatedSpeed, newLocation.getSpeed());
                    KarzUtils.logToFile(Log.DEBUG, "KarzLocationUtilCoarse", "Set new top calculated speed: " + topSpeed);
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Disabling counts down through decrementOrStop(false) rather than stopping at once, unlike
     * stopTracking.
     */
    public void setTracking(boolean enabled) {
        if (enabled) {
            startTracking();
        } else {
            decrementOrStop(false);
        }
    }

    public float getTopSpeed() {
        return topSpeed;
    }

    /**
     * Returns -1 when not tracking; otherwise returns whole seconds since startTracking stamped
     * the start time.
     */
    public long getActiveSeconds() {
        if (!isTracking()) {
            return -1;
        }
        return (System.currentTimeMillis() - trackingStartTime) / 1000;
    }


    private boolean hasPermissions() {
        if (KarzUtils.isBelowMarshmallow()) {
            return true;
        }

        Context appContext = context.getApplicationContext();
        // Granted when filtering fine location against the denied permissions leaves an empty
        // array; below Marshmallow no check is made.
        return 0 >= KarzUtils.filterDeniedPermissions(appContext, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}).length;
    }

    private void loadState() {
        // Both keys must be present, otherwise the fields keep their current values.
        if (getPrefs().contains("origWifiEnabledState") && getPrefs().contains("coarseLocationInitializedAt")) {
            wifiWasEnabled = getPrefs().getBoolean("origWifiEnabledState", false);
            trackingStartTime = getPrefs().getLong("coarseLocationInitializedAt", -1);
        }
    }

    private void saveState() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("origWifiEnabledState", wifiWasEnabled);
        editor.putLong("coarseLocationInitializedAt", trackingStartTime);
        editor.apply();
    }

    private void clearState() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove("origWifiEnabledState");
        editor.remove("coarseLocationInitializedAt");
        editor.apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Needs a connected client. The checker blocks on await, so it runs on a new thread; owner is
     * null in service mode, which selects the notification path there.
     */
    private void checkLocationSettings(Activity owner) {
        if (!isConnected()) {
            KarzUtils.logInfo("checkLocationSettings: NOT-READY");
            return;
        }

        KarzUtils.log(Log.DEBUG, "KarzLocationUtilCoarse", "CheckLocationSettings: CHECKING! [GPS: " + useGps + "] (" + (owner != null ? "Activity" : "Self") + ")");
        LocationSettingsRequest req = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
        Thread t = new Thread(new LocationSettingsChecker(this, owner, req));
        t.start();
    }

    /**
     * Hook that LocationSettingsChecker calls from its worker thread when the settings are fine;
     * here it only logs an error when this object is running as an activity.
     */
    protected void onLocationSettingsOk() {
        if (isActivityCreated) {
            KarzUtils.log(Log.ERROR, "KarzLocationUtilCoarse", "This calls cannot be used as Activity - Only child class!!!");
        }
    }
}
