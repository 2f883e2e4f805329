/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability of play-services-base, whose
 * availability check needs the Play services app on a device. Here Play services always count as
 * available: isGooglePlayServicesAvailable answers ConnectionResult.SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
