// Stand-in for com.google.android.gms.location.LocationServices (play-services-location): the fused
// provider relays fixes from Android's LocationManager: the last known fix if there is one, then
// updates from every provider the LocationManager has (the passive one aside).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProvider();

    private LocationServices() {
    }

    private static final class FusedLocationProvider implements FusedLocationProviderApi {
        /** The relay that each listener's fixes come through, so that they can be stopped. */
        private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                @SuppressWarnings("deprecation")
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            relays.put(listener, relay);
            Location lastKnown = null;
            // Each non-passive provider feeds the listener separately, at the request's interval
            // with no minimum distance. Fixes therefore arrive unmerged, and priority plays no
            // part; the real fused provider merges its sources into one stream.
            for (String provider : manager.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) lastKnown = location;
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, relay, Looper.getMainLooper());
            }
            if (lastKnown != null) {
                Location fix = lastKnown;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (relays.get(listener) == relay) listener.onLocationChanged(fix);
                });
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener relay = relays.remove(listener);
            if (relay != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(relay);
            }
        }
    }
}
