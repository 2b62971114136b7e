package com.pelrezo.gotya.providers;

import android.accounts.Account;
import android.util.Log;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.pelrezo.gotya.utils.DeviceInfo;
import com.pelrezo.gotya.utils.ErrorMessages;

import java.sql.SQLException;

/**
 * Static access to stored events. Errors and warnings are logged both to the Android log and as
 * events of this device (type LOG_ERROR or LOG_WARNING, with "TAG" and "MESSAGE" extras), which
 * the event log shows.
 */
public class EventManager {
    private static final String TAG = "EventManager";

    public static void logError(String tag, Throwable e) {
        logError(tag, ErrorMessages.getErrorMessage(e), e);
    }

    public static void logError(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
        log(Contract.EventType.LOG_ERROR, tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
        log(Contract.EventType.LOG_WARNING, tag, message);
    }

    /**
     * A failure to store the entry is only written to the Android log.
     */
    private static void log(Contract.EventType type, String tag, String message) {
        Bundle extras = new Bundle();
        extras.put("TAG", tag);
        extras.put("MESSAGE", message);
        try {
            Event.getDao().create(new Event(type, DeviceInfo.getDeviceId(), extras));
        } catch (SQLException e) {
            Log.e(TAG, "log entry not stored", e);
        } finally {
            DatabaseHelper.releaseHelper();
        }
    }

    /**
     * Null when there is no such event or it cannot be read.
     */
    public static Event getEventById(long id) {
        try {
            return Event.getDao().queryForId((int) id);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            DatabaseHelper.releaseHelper();
        }
    }

    /**
     * Whether the device has events that are not deleted, either of no account or of the given
     * one (of no account only when account is null). False when they cannot be read.
     */
    public static boolean hasEvents(String deviceId, Account account) {
        try {
            Where<Event, Integer> where = Event.getDao().queryBuilder().where();
            if (account == null) {
                where.isNull("account");
            } else {
                where.or(where.isNull("account"), where.eq("account", new SelectArg(account.name)));
            }
            where.and().eq("device", new SelectArg(deviceId)).and().eq("deleted", false);
            return where.countOf() > 0;
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            DatabaseHelper.releaseHelper();
        }
    }
}
