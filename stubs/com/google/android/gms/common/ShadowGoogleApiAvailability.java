// Stand-in for Google Play services on the phone: Robolectric's phone has none, so Play services
// answer that they are present and up to date. A Robolectric shadow, named in robolectric.properties.
package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
