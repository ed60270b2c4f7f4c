// Stand-in for com.firebase.geofire.GeoFire (geofire-android): stores a location under
// ref/<key> as GeoFire does ({"g": geohash, "l": [lat, lng]}) and reads it back.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoFire {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final DatabaseReference databaseReference;

    public GeoFire(DatabaseReference databaseReference) {
        this.databaseReference = databaseReference;
    }

    public void setLocation(String key, GeoLocation location) {
        Map<String, Object> value = new HashMap<>();
        value.put("g", geoHash(location.latitude, location.longitude));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        // This stub writes the value without a priority, unlike GeoFire, which also stores the
        // geohash as the node's priority.
        databaseReference.child(key).setValue(value);
    }

    /** Calls back on the main thread with the stored location, or null when there is none. */
    public void getLocation(String key, LocationCallback callback) {
        // A failed read calls neither callback in this stub, unlike GeoFire, which reports a
        // database error through onCancelled.
        databaseReference.child(key).get().addOnSuccessListener(snapshot -> {
            Object value = snapshot.getValue();
            GeoLocation location = parse(value);
            if (value == null || location != null) {
                callback.onLocationResult(key, location);
            } else {
                callback.onCancelled(DatabaseError.fromException(new Throwable("GeoFire data has invalid format: " + value)));
            }
        });
    }

    private static GeoLocation parse(Object value) {
        Object l = value instanceof Map ? ((Map<?, ?>) value).get("l") : null;
        if (!(l instanceof List) || ((List<?>) l).size() != 2) return null;
        Object latitude = ((List<?>) l).get(0);
        Object longitude = ((List<?>) l).get(1);
        if (!(latitude instanceof Number) || !(longitude instanceof Number)) return null;
        double lat = ((Number) latitude).doubleValue();
        double lng = ((Number) longitude).doubleValue();
        return GeoLocation.coordinatesValid(lat, lng) ? new GeoLocation(lat, lng) : null;
    }

    /** The 10-character geohash GeoFire stores in "g". */
    static String geoHash(double latitude, double longitude) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0;
        int ch = 0;
        while (hash.length() < 10) {
            double[] range = even ? lng : lat;
            double value = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value > mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
