// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a marker on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markersOnMap;
    private final LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker; markersOnMap is the map's list, which remove() leaves. */
    public Marker(List<Marker> markersOnMap, MarkerOptions options) {
        this.markersOnMap = markersOnMap;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public void remove() {
        markersOnMap.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
