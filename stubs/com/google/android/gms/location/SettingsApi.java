// Stand-in for Google Play services' SettingsApi: checkLocationSettings checks Android's
// LocationManager at once. The status is SUCCESS (0) when the provider that each request's priority
// needs (LocationRequest.neededProvider()) is known and enabled, else RESOLUTION_REQUIRED (6), whose
// resolution (Status.startResolutionForResult) opens the system location settings.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationSettingsStates.remember(context);
        LocationManager manager = FusedLocationProviderApi.manager(context);
        boolean satisfied = true;
        for (LocationRequest locationRequest : request.requests) {
            satisfied &= FusedLocationProviderApi.isEnabled(manager, locationRequest.neededProvider());
        }
        Status status = satisfied
                ? new Status(CommonStatusCodes.SUCCESS, "SUCCESS")
                : new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED");
        // The status is settled before returning, from LocationManager alone, rather than by Play
        // services in the background.
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status));
    }
}
