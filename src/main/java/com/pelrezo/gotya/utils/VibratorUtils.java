/*
 * Short vibration feedback through the system Vibrator service.
 */
package com.pelrezo.gotya.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtils {

    public static Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void vibrate(Context context) {
        Vibrator v = VibratorUtils.getVibrator(context);
        v.vibrate(600);
    }

    public static void vibratePattern(Context context) {
        Vibrator v = VibratorUtils.getVibrator(context);
        // Starts at once, then gives three 50 ms pulses, each followed by a 100 ms pause; -1 plays
        // the pattern once without repeating.
        long[] pattern = { 0, 50, 100, 50, 100, 50, 100 };
        v.vibrate(pattern, -1);
    }

}
