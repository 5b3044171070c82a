/*
 * Opens an SQLite database whose file name the caller supplies. It creates the RecentCallsInfo
 * table on first open, and drops and recreates it when the schema version rises. Each helper
 * instance hands out one cached DAO for that table.
 */
package com.calravo.mobile.activity.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The per-user database holding the recent-calls table.
 */
public class ORMLiteHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "ORMLiteHelper";
    /**
     * Raising this number makes onUpgrade run on the next open, which discards all stored rows.
     */
    private static final int DATABASE_VERSION = 1;

    private Dao<RecentCallsInfo, Integer> recentDataDao;

    public ORMLiteHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, RecentCallsInfo.class);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot create the recent calls table", e);
            // Rethrown unchecked because onCreate cannot declare SQLException; this aborts opening
            // the database.
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops the recent calls and creates the table anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag makes ORMLite ignore errors from dropping, so the upgrade still
            // proceeds to recreate the table if it was missing.
            TableUtils.dropTable(connectionSource, RecentCallsInfo.class, true);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot drop the recent calls table", e);
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    public Dao<RecentCallsInfo, Integer> getRecentDataDao() throws SQLException {
        // The DAO is looked up on the first call and reused afterwards.
        if (recentDataDao == null) {
            recentDataDao = getDao(RecentCallsInfo.class);
        }
        return recentDataDao;
    }
}
