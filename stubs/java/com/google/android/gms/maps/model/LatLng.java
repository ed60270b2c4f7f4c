// Stand-in for com.google.android.gms.maps.model.LatLng (play-services-maps): a point; latitude is
// clamped to [-90, 90] and longitude wrapped to [-180, 180), as in the real class.
package com.google.android.gms.maps.model;

/**
 * A point whose constructor clamps latitude and wraps longitude, as the real class does; unlike
 * the real one, this stub is not Parcelable, so it cannot travel in a Bundle or Intent.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.longitude = (-180 <= longitude && longitude < 180) ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
        this.latitude = Math.max(-90, Math.min(90, latitude));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng
                && Double.doubleToLongBits(latitude) == Double.doubleToLongBits(((LatLng) o).latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(((LatLng) o).longitude);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
