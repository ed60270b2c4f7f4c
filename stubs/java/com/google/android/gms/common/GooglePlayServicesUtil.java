// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (play-services-base): this
// device stand-in always has Google Play services.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
