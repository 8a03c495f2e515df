/*
 * Robolectric tests that start the account through AppRun and check what that start leaves behind.
 * They cover the main screen over a database with a table for each model controller, the
 * predefined print template and the HID scanner. They also cover preference defaults across a
 * restart of the account, the upgrade of a version 2 database file, and key events turning into
 * one scan. Each test starts the account itself before it checks anything.
 */
package com.elderen.android.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;

import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.equipment.impl.HIDScanner;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.core.database.dao.PrintTemplateDao;
import com.elderen.android.tsd.core.models.OrmPrintTemplate;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.activities.MainActivity;
import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void accountStartShowsMainActivityOverCreatedDatabase() throws Exception {
        // The application object comes from the manifest, so this checks that the manifest names
        // the program's own application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof NatiwatorSkladApp);
        Activity activity = AppRun.launch(AppRun.startAccount());
        assertTrue(activity instanceof MainActivity);

        ProjectHelper helper = ProjectHelper.instance();
        // The table names come from sqlite_master. The message names the model class whose table
        // is absent.
        Set<String> tables = tableNames(helper.getDatabaseHelper().getReadableDatabase());
        for (ModelController controller : helper.getControllerList()) {
            assertTrue(controller.getModelClass().getSimpleName(),
                    tables.contains(controller.getDao().getTableInfo().getTableName()));
        }
        OrmPrintTemplate template = ((PrintTemplateDao) helper.getDao(OrmPrintTemplate.class))
                .getPredefined(PrintTemplateDao.PREDEFINED_MOVEMENT_OF_PRODUCTS_INVOICE);
        assertNotNull(template);
        assertFalse(template.getTemplate().isEmpty());
        // The stand-in account is a test-mode client, so the price permissions are switched on.
        assertTrue(OrmPreferences.AllowProductItemChangePrice.get());
        // The scanner found after start must be the HID scanner that the key-event test drives.
        assertTrue(EquipmentHelper.instance().getByType(EquipmentHelper.EquipmentType.SCANNER) instanceof HIDScanner);
    }

    @Test
    public void preferenceDefaultsAreWrittenOnlyForAbsentKeys() throws Exception {
        AppRun.startAccount();
        ProjectHelper helper = ProjectHelper.instance();
        // The key exists after the first start, which shows that start wrote the defaults.
        assertTrue(helper.getPreferences().contains(OrmPreferences.ManualSetOfQuantityWhenScanning.getKey()));
        // One key gets a user value and another is removed. After the restart the user value must
        // survive as 5, and the removed key must come back with its default, false.
        OrmPreferences.DefaultProductItemQuantity.set(5);
        helper.getPreferences().edit().remove(OrmPreferences.ShowOverallProductInStock.getKey()).commit();

        // Closing and starting the same account again runs the default-writing step a second time.
        PlatformHelper.instance().closeAccount();
        PlatformHelper.instance().startAccount(helper.getAccount());

        assertEquals(5, (int) OrmPreferences.DefaultProductItemQuantity.get());
        assertTrue(ProjectHelper.instance().getPreferences().contains(OrmPreferences.ShowOverallProductInStock.getKey()));
        assertFalse(OrmPreferences.ShowOverallProductInStock.get());
    }

    @Test
    public void upgradeFromVersion2AddsResponsibleColumnsToDocumentTablesOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The old file is made at the path the account's database uses and before the account
        // starts, so that start finds version 2 and upgrades it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("project_" + NatiwatorApp.LOCAL_ACCOUNT_ID + ".db"), null);
        old.execSQL("CREATE TABLE `receipt_of_products` (`id` VARCHAR PRIMARY KEY)");
        // This table already has responsible_type, so the upgrade must add responsible_id
        // alongside the column that exists.
        old.execSQL("CREATE TABLE `write_off_of_products` (`id` VARCHAR PRIMARY KEY, `responsible_type` VARCHAR)");
        // A table that is not a document table must come out of the upgrade without the new
        // columns.
        old.execSQL("CREATE TABLE `warehouse` (`id` VARCHAR PRIMARY KEY, `name` VARCHAR)");
        old.setVersion(2);
        old.close();

        AppRun.startAccount();

        SQLiteDatabase db = ProjectHelper.instance().getDatabaseHelper().getReadableDatabase();
        assertEquals(3, db.getVersion());
        assertTrue(columns(db, "receipt_of_products").containsAll(List.of("responsible_type", "responsible_id")));
        assertTrue(columns(db, "write_off_of_products").containsAll(List.of("responsible_type", "responsible_id")));
        assertFalse(columns(db, "warehouse").contains("responsible_type"));
    }

    @Test
    public void hidScannerTurnsTypedKeysAndEnterIntoOneScan() throws Exception {
        Activity activity = AppRun.launch(AppRun.startAccount());
        List<String> scans = new ArrayList<>();
        ElderenPlatform.instance().getEventBus().register(new Object() {
            @Subscribe
            public void onScan(ScannerEquipment.OnDataReceived event) {
                scans.add(event.getMessage());
            }
        });

        // Each key goes down and then up. Only Enter must end the scan, giving the single message
        // 460 rather than one per digit.
        for (int keyCode : new int[]{KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }

        assertEquals(List.of("460"), scans);
    }

    private static Set<String> tableNames(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        // sqlite_master lists every table in the file; only rows of type table are kept.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`)", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }
}
