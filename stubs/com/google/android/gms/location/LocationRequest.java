// Stand-in for Google Play services' LocationRequest: a priority, an interval and a
// fastest interval. The stand-in maps the priority onto Android's providers: high accuracy
// takes fixes from gps and network (as the fused provider mixes them) and needs gps switched on;
// any other priority takes and needs network.
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    // The real defaults: balanced power, one hour, a sixth of it.
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 3600000L;
    long fastestInterval = 600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // The real setPriority rejects unknown priorities; this one stores any value, and any
        // value but high accuracy acts as balanced.
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        // The real setInterval also resets an unset fastest interval to a sixth of this; here
        // fastestInterval stays at its default.
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /** The providers whose fixes this request is served from. */
    List<String> providers() {
        if (priority == PRIORITY_HIGH_ACCURACY) {
            return Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
        }
        return Collections.singletonList(LocationManager.NETWORK_PROVIDER);
    }

    /** The provider that has to be switched on for this request to be served as asked. */
    String neededProvider() {
        return priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
