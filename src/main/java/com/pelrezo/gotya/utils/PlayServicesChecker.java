/*
 * Checks that Google Play services is usable for an activity and, when it is not, either shows
 * Google's resolution dialog or finishes the activity. checkPlayServices starts the check; the
 * activity must forward its onActivityResult here so that a returning resolution triggers a
 * recheck. The activity is held weakly, so once it has been collected every check returns false.
 */
package com.pelrezo.gotya.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelrezo.gotya.Intents;

import java.lang.ref.WeakReference;

public class PlayServicesChecker {
    /**
     * Static, so all checkers share one request code, used both to open the dialog and to
     * recognize its result.
     */
    private static final int REQUEST_CODE = Intents.newRequestCode();
    private WeakReference<Activity> activityRef;


    public PlayServicesChecker(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            return checkPlayServices();
        } else {
            return false;
        }
    }

    public boolean checkPlayServices() {
        final Activity activity = activityRef.get();
        if (activity == null) return false;

        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            // Recoverable errors show the dialog; cancelling it fires the error's pending intent,
            // if any, and finishes the activity. Unrecoverable ones show an error toast with the
            // status and finish at once.
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, activity, REQUEST_CODE,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Activity activity = activityRef.get();
                                if (activity != null) {
                                    try {
                                        PendingIntent pendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(status, activity, REQUEST_CODE);
                                        if (pendingIntent != null) pendingIntent.send();
                                    } catch (PendingIntent.CanceledException ignored) {
                                    }
                                    activity.finish();
                                }
                            }
                        });

                errorDialog.show();

            } else {
                ToastUtils.showErrorToast(activity, String.format("This device is not supported (status %d)", status));
                activity.finish();
            }
            return false;
        }
        return true;
    }
}
