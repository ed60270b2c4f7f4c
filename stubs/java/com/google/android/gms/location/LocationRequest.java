// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location): how often
// fixes are wanted.
package com.google.android.gms.location;

/**
 * Fastest interval and priority are ignored here; the real class keeps both.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3_600_000;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
