// Stand-in for the maker's SDK: the OrmLite helper over one account's project database.
package com.elderen.android.sdk.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final ProjectHelper projectHelper;

    public DatabaseHelper(Context context, String databaseName, int version, ProjectHelper projectHelper) {
        super(context, databaseName, null, version);
        this.projectHelper = projectHelper;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        try {
            projectHelper.onDatabaseConfigure(db);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            projectHelper.onDatabaseCreate(db);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            projectHelper.onDatabaseUpgrade(db, oldVersion, newVersion);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isColumnExists(SQLiteDatabase db, String table, String column) {
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`)", null)) {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
        }
        return false;
    }
}
