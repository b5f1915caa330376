// Stand-in for Google Play services' LocationServices: a the API token, b the fused location
// provider, d the settings API. Both work through Android's own LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api a = new Api("LocationServices.API");
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();
    public static final SettingsApi d = new SettingsApi();
}
