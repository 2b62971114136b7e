package com.pelrezo.gotya.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

/**
 * Helper class to implement wakeful sending and reception of intents.
 */
public class WakefulIntentHelper {

    /**
     * Wake locks keyed by the id placed in the intent extra. All access synchronizes on this
     * array.
     */
    private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<PowerManager.WakeLock>();
    /**
     * Ids start at 1 because 0 stands for "no wake lock" when the extra is read back.
     */
    private static int nextWakeLockId = 1;


    /**
     * Intent extra key that identifies the attached wake lock.
     */
    private static final String EXTRA_WAKE_LOCK_ID = "mbfg.content.wakelockid";


    /**
     * Sends the pending intent and, if it could be sent, holds a wake lock
     * that is released by {@link #completeWakefulIntent} or after a timeout.
     *
     * @see #completeWakefulIntent
     */
    public static void sendWakefulIntent(Context context, PendingIntent pendingIntent, Intent intent) {
        // Assigning the id, sending and registering the lock happen under one lock. A receiver
        // completing at once therefore waits until the lock is registered.
        synchronized (activeWakeLocks) {
            final int wakeLockId = acquireNextId();
            intent.putExtra(EXTRA_WAKE_LOCK_ID, wakeLockId);
            try {
                pendingIntent.send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent gets no wake lock; its id is simply consumed.
                return;
            }
            acquireWakeLock(context, wakeLockId, pendingIntent.toString());
        }
    }

    /**
     * Starts a service while holding a {@link android.os.PowerManager.WakeLock}
     * that is released by {@link #completeWakefulIntent} or after a timeout.
     *
     * @param context The Context with which we are working.
     * @param intent The description of the service to be started.
     *
     * @return ComponentName of the service that will receive the Intent,
     *         or null if the service could not be started.
     */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (activeWakeLocks) {
            final int wakeLockId = acquireNextId();
            intent.putExtra(EXTRA_WAKE_LOCK_ID, wakeLockId);
            // startService returns null when no such service exists, and no lock is taken.
            ComponentName comp = context.startService(intent);
            if (comp == null) {
                return null;
            }
            acquireWakeLock(context, wakeLockId, comp.flattenToShortString());
            return comp;
        }
    }

    /**
     * Caller must hold the activeWakeLocks lock. After Integer.MAX_VALUE the counter overflows and
     * wraps to 1, skipping 0 and negatives.
     */
    private static int acquireNextId() {
        final int wakeLockId = nextWakeLockId;
        nextWakeLockId++;
        if (nextWakeLockId <= 0) {
            nextWakeLockId = 1;
        }
        return wakeLockId;
    }

    private static void acquireWakeLock(Context context, int wakeLockId, String name) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + name);
        // Without reference counting, one release ends the lock. A release after the timeout has
        // already dropped it does not throw.
        wakeLock.setReferenceCounted(false);

        // The 60 s timeout bounds the hold if completion never comes. The map entry stays until
        // completeWakefulIntent.
        wakeLock.acquire(60 * 1000);

        activeWakeLocks.put(wakeLockId, wakeLock);
    }


    /**
     * Releases the wake lock attached to the intent, if any.
     *
     * @param intent The intent being completed.
     *
     * @return true if the intent carried a wake lock id.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        if (intent != null) {
            final int wakeLockId = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
            if (wakeLockId != 0) {
                // Removing the extra makes a second completion of the same intent return false.
                intent.removeExtra(EXTRA_WAKE_LOCK_ID);
                synchronized (activeWakeLocks) {
                    final PowerManager.WakeLock wakeLock = activeWakeLocks.get(wakeLockId);
                    if (wakeLock != null) {
                        wakeLock.release();
                        activeWakeLocks.remove(wakeLockId);
                        return true;
                    }
                    // Reached when the id is unknown, e.g. a second completion with a copy of the
                    // intent. Still returns true because the intent carried an id.
                    Log.w("WakefulIntent", "No active wake lock id #" + wakeLockId);
                    return true;
                }
            }
        }
        return false;
    }

}
