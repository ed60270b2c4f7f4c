/*
 * Keeps a map position as two plain doubles, copied out of the LatLng once when built; both fields
 * are final, so a chosen place is replaced rather than changed.
 */
package com.ixvodor.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * The delivery place chosen on the map.
 */
public class MyLocalisation {
    private final double latitude;
    private final double longitude;

    public MyLocalisation(LatLng position) {
        this.latitude = position.latitude;
        this.longitude = position.longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
