/*
 * Opens the SQLite database behind Event and Device and creates their tables on first open from
 * the entities' ORMLite annotations. Callers pair every getHelper with releaseHelper, usually in
 * try/finally. Schema version is 1, and onUpgrade does nothing.
 */
package com.pelrezo.gotya.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.pelrezo.gotya.App;

import java.sql.SQLException;

/**
 * ORMLite helper of the "events.db" database. getHelper() and releaseHelper() count references
 * through OpenHelperManager; the database closes when the count returns to zero.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public DatabaseHelper(Context context) {
        // Version 1 with a null cursor factory, so SQLite's default cursors are used.
        super(context, "events.db", null, 1);
    }

    public static DatabaseHelper getHelper() {
        // Built from the application context held by App, so callers need no Context; each call
        // must be matched by one releaseHelper.
        return OpenHelperManager.getHelper(App.getContext(), DatabaseHelper.class);
    }

    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Events first, then devices; an SQLException becomes a RuntimeException, so
            // onCreate's transaction is not committed and the next open runs onCreate again.
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, Device.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty, so raising the version passed to super leaves existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
    }
}
