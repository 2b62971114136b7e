// Stand-in for Google Play services common (not served): the stand-ins need no services app, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayServicesUtil {
    private static final String SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context) {
        // This stub always returns SUCCESS, whereas Play services checks that its app is
        // installed, enabled and recent enough.
        return ConnectionResult.SUCCESS;
    }

    /**
     * Any failure is offered the Play Store page of the services app.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        // Here every non-zero code counts as recoverable; Play services treats only some codes as
        // recoverable.
        return errorCode != ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (status " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(storeIntent(), requestCode);
                    }
                })
                .setOnCancelListener(cancelListener)
                .create();
    }

    public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
        return PendingIntent.getActivity(context, requestCode, storeIntent(), PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent storeIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SERVICES_PACKAGE));
    }
}
