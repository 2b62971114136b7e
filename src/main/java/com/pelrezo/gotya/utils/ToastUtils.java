/*
 * Builds and shows toasts from strings or resource ids, with every overload funnelling into the
 * one that makes the toast and optionally swaps its background. Error toasts also log the message
 * and use the error background; overloads without a duration flag show long toasts.
 */
package com.pelrezo.gotya.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.pelrezo.gotyalite.R;

import org.holoeverywhere.widget.Toast;

public class ToastUtils {

    /**
     * Returns the toast unshown, so callers must call show() themselves.
     */
    @SuppressLint("ShowToast")
    public static Toast makeToast(Context context, String msg, boolean longDuration, Drawable background) {
        Toast toast = Toast.makeText(context, msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (background != null) {
            // Replaces the toast view's whole background; a null background leaves the default
            // look.
            toast.getView().setBackgroundDrawable(background);
        }
        return toast;
    }

    public static Toast makeToast(Context context, String msg, boolean longDuration) {
        return makeToast(context, msg, longDuration, null);
    }

    public static Toast makeToast(Context context, int resId, boolean longDuration) {
        return makeToast(context, context.getString(resId), longDuration);
    }

    public static void showToast(Context context, int resId, boolean longDuration) {
        makeToast(context, resId, longDuration).show();
    }

    public static void showToast(Context context, int resId) {
        makeToast(context, resId, true).show();
    }

    public static void showToast(Context context, String msg) {
        makeToast(context, msg, true).show();
    }

    public static void showErrorToast(Context context, String error, boolean longDuration) {
        // Every error toast path reaches here, so each error is also written to the error log.
        Log.e("GotYa!", error);
        Toast toast = makeToast(context, error, longDuration,
                context.getResources().getDrawable(R.drawable.bg_toast_error));
        toast.show();
    }

    public static void showErrorToast(Context context, int resId) {
        showErrorToast(context, resId, true);
    }

    public static void showErrorToast(Context context, int resId, boolean longDuration) {
        showErrorToast(context, context.getString(resId), longDuration);
    }

    public static void showErrorToast(Context context, String error) {
        showErrorToast(context, error, true);
    }

}
