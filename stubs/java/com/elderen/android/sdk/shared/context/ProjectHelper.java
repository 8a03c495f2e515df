// Stand-in for the maker's SDK: the open account's project (database, hooks, preferences).
package com.elderen.android.sdk.shared.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.DatabaseHelper;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectHelper extends ClientHelper {

    /** Hooks that the application registers on the project database. */
    public interface Observer {
        void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase db) throws SQLException;

        void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase db) throws SQLException;

        void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase db) throws SQLException;

        void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException;

        int getDatabaseVersion(ProjectHelper projectHelper);
    }

    private static final List<Observer> observers = new CopyOnWriteArrayList<>();
    private static ProjectHelper instance;

    private final Context context;
    private final OrmModel account;

    private ProjectHelper(Context context, OrmModel account) {
        this.context = context.getApplicationContext();
        this.account = account;
    }

    public static void registerObserver(Observer observer) {
        observers.add(observer);
    }

    /** Drops the hooks of an earlier application start. */
    public static void clearObservers() {
        observers.clear();
    }

    public static ProjectHelper instance() {
        return instance;
    }

    /** Opens the account's database: configure, then create or upgrade, then open, then predefined rows. */
    public static synchronized ProjectHelper openHelper(Context context, OrmModel account) throws SQLException {
        closeHelper();
        ProjectHelper helper = new ProjectHelper(context, account);
        instance = helper;
        int version = 1;
        for (Observer observer : observers) {
            version = Math.max(version, observer.getDatabaseVersion(helper));
        }
        helper.databaseHelper = new DatabaseHelper(helper.context, "project_" + account.getId() + ".db", version, helper);
        SQLiteDatabase db = helper.databaseHelper.getWritableDatabase();
        for (Observer observer : observers) {
            observer.onDatabaseOpen(helper, db);
        }
        for (ModelController controller : helper.getControllerList()) {
            if (controller.getDao() instanceof CatalogDao) {
                ((CatalogDao) controller.getDao()).setup();
            }
        }
        return helper;
    }

    public static synchronized void closeHelper() throws SQLException {
        if (instance != null) {
            instance.databaseHelper.close();
            DaoManager.clearCache();
            instance = null;
        }
    }

    public void onDatabaseConfigure(SQLiteDatabase db) throws SQLException {
        for (Observer observer : observers) {
            observer.onDatabaseConfigure(this, db);
        }
    }

    public void onDatabaseCreate(SQLiteDatabase db) throws SQLException {
        createTables();
        for (Observer observer : observers) {
            observer.onDatabaseCreate(this, db);
        }
    }

    public void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException {
        createTables();
        for (Observer observer : observers) {
            observer.onDatabaseUpgrade(this, db, oldVersion, newVersion);
        }
    }

    /** A table for each registered model and for the line models nested in it. */
    private void createTables() throws SQLException {
        for (ModelController controller : getControllerList()) {
            Class<?> modelClass = controller.getModelClass();
            TableUtils.createTableIfNotExists(databaseHelper.getConnectionSource(), modelClass);
            for (Class<?> nested : modelClass.getDeclaredClasses()) {
                if (nested.isAnnotationPresent(DatabaseTable.class)) {
                    TableUtils.createTableIfNotExists(databaseHelper.getConnectionSource(), nested);
                }
            }
        }
    }

    public OrmModel getAccount() {
        return account;
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences("project_" + account.getId(), Context.MODE_PRIVATE);
    }

    /** The model class whose simple name is given, among the registered models and their nested lines. */
    public Class<?> parseModelName(String simpleName) {
        for (ModelController controller : getControllerList()) {
            Class<?> modelClass = controller.getModelClass();
            if (modelClass.getSimpleName().equals(simpleName)) {
                return modelClass;
            }
            for (Class<?> nested : modelClass.getDeclaredClasses()) {
                if (nested.getSimpleName().equals(simpleName)) {
                    return nested;
                }
            }
        }
        return null;
    }
}
