// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps): a camera move.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
