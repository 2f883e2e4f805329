/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability of play-services-base, whose
 * availability check needs the Play services app on a device. Here Play services always count as
 * available: isGooglePlayServicesAvailable answers ConnectionResult.SUCCESS. The build leaves the
 * real class out when it unpacks play-services-base (pom.xml); like it, this one extends
 * GoogleApiAvailabilityLight, which is what GmsClient hands its instance on as.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
