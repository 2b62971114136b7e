package com.pelrezo.gotya;

import android.util.Log;

/**
 * Reports unexpected exceptions; here they go to the Android log.
 */
public class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(Throwable e) {
        Log.e("ErrorReporter", e.toString(), e);
    }
}
