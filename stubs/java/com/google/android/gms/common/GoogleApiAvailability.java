// Stand-in for com.google.android.gms.common.GoogleApiAvailability from Google Play services:
// the services are always present, so there is never an error to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * This is false for every code, unlike the library.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    // No error is resolvable here, so there is no dialog for it.
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
