// Stand-in for Google Play services' LocationSettingsStates: fromIntent reads the states from a
// settings resolution's result intent, isLocationUsable tells whether gps or network is usable.
// The stand-in's resolution is the system settings screen, whose result carries no data, so when
// the intent (possibly null) holds neither boolean extra EXTRA_GPS_USABLE / EXTRA_NETWORK_USABLE,
// the states are read from Android's LocationManager, through the context of the last settings
// check (SettingsApi); with no check made yet, nothing is usable.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/**
 * Only usability of gps and network is kept; the real class also reports presence and BLE states,
 * which this one lacks.
 */
public final class LocationSettingsStates {

    public static final String EXTRA_GPS_USABLE = "com.google.android.gms.location.LOCATION_SETTINGS_STATES.gps";
    public static final String EXTRA_NETWORK_USABLE = "com.google.android.gms.location.LOCATION_SETTINGS_STATES.network";

    private static volatile Context lastContext;

    private final boolean gpsUsable;
    private final boolean networkUsable;

    private LocationSettingsStates(boolean gpsUsable, boolean networkUsable) {
        this.gpsUsable = gpsUsable;
        this.networkUsable = networkUsable;
    }

    static void remember(Context context) {
        Context app = context.getApplicationContext();
        lastContext = app != null ? app : context;
    }

    public static LocationSettingsStates fromIntent(Intent intent) {
        if (intent != null && (intent.hasExtra(EXTRA_GPS_USABLE) || intent.hasExtra(EXTRA_NETWORK_USABLE))) {
            return new LocationSettingsStates(intent.getBooleanExtra(EXTRA_GPS_USABLE, false),
                    intent.getBooleanExtra(EXTRA_NETWORK_USABLE, false));
        }
        Context context = lastContext;
        if (context == null) {
            return new LocationSettingsStates(false, false);
        }
        LocationManager manager = FusedLocationProviderApi.manager(context);
        return new LocationSettingsStates(FusedLocationProviderApi.isEnabled(manager, LocationManager.GPS_PROVIDER),
                FusedLocationProviderApi.isEnabled(manager, LocationManager.NETWORK_PROVIDER));
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkUsable;
    }
}
