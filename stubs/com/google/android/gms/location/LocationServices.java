/*
 * Stand-in for Google Play services' LocationServices (the Play services app can't be had here):
 * its fused client hands on to the platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
