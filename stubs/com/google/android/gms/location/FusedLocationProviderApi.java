// Stand-in for Google Play services' fused location provider: it hands on to Android's
// LocationManager. getLastLocation is the newest last known fix of the enabled gps/network providers;
// requestLocationUpdates registers, for each provider that the request's priority uses
// (LocationRequest.providers()), an android.location.LocationListener on the main Looper with the
// request's interval as minimum time, which passes each fix to the listener's onLocationChanged;
// removeLocationUpdates removes them. A new request by the same listener replaces the old one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The real fused API is an interface whose calls return a PendingResult<Status>; here the calls
 * act at once and return nothing.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, List<Adapter>> registrations = new HashMap<LocationListener, List<Adapter>>();

    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        LocationManager manager = manager(client.getContext());
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!isEnabled(manager, provider)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        checkConnected(client);
        removeLocationUpdates(client, listener);
        LocationManager manager = manager(client.getContext());
        List<Adapter> adapters = new ArrayList<Adapter>();
        for (String provider : request.providers()) {
            if (manager.getAllProviders().contains(provider)) {
                Adapter adapter = new Adapter(manager, listener);
                // Fixes always arrive on the main Looper, whichever thread asked, unlike the real
                // call, which delivers on the calling thread's Looper. fastestInterval is never
                // passed on, so nothing caps how often gps and network fixes together reach the
                // listener.
                manager.requestLocationUpdates(provider, request.interval, 0f, adapter, Looper.getMainLooper());
                adapters.add(adapter);
            }
        }
        synchronized (registrations) {
            registrations.put(listener, adapters);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<Adapter> adapters;
        synchronized (registrations) {
            adapters = registrations.remove(listener);
        }
        if (adapters != null) {
            for (Adapter adapter : adapters) {
                adapter.manager.removeUpdates(adapter);
            }
        }
    }

    static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static boolean isEnabled(LocationManager manager, String provider) {
        return manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider);
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static final class Adapter implements android.location.LocationListener {

        final LocationManager manager;
        final LocationListener target;

        Adapter(LocationManager manager, LocationListener target) {
            this.manager = manager;
            this.target = target;
        }

        @Override
        public void onLocationChanged(Location location) {
            target.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
