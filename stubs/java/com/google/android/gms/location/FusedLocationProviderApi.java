// Stand-in for com.google.android.gms.location.FusedLocationProviderApi (play-services-location).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /** Delivers fixes to the listener on the main thread (the real method returns a PendingResult). */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    /** Stops the fixes to the listener (the real method returns a PendingResult). */
    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
