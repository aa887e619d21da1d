/*
 * Stand-in for Play services' availability check (com.google.android.gms:play-services-base): the Play
 * services app can't be had here; this machine's stand-ins (FirebaseInstanceId) serve instead, so the
 * check reports them available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // This always returns SUCCESS, whereas the real method checks the device's Play services
        // app.
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
