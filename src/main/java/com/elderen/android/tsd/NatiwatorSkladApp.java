/*
 * Application class that sets up the database layer and the scanner hardware for each project
 * through a ProjectHelper observer, which it registers once in onCreate. When the database is
 * configured, the observer registers the print-template controller, turns on synchronization for
 * catalogs, documents and registers, and allows creating and editing on a subset of their DAOs. On
 * open it binds the preferences and opens the equipment helper with four scanner drivers, and
 * falls back to the HID scanner when none is enabled. On upgrade it adds two responsibility
 * columns to document tables and clears print templates. Event handlers restart the UI and prepare
 * the stock table when an account starts, and release equipment when it closes.
 */
package com.elderen.android.tsd;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.natiwator.sdk.NatiwatorApp;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmGiftCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmDeliveryState;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.equipment.EquipmentHelper;
import com.elderen.android.sdk.equipment.impl.AtolScanner;
import com.elderen.android.sdk.equipment.impl.COMScanner;
import com.elderen.android.sdk.equipment.impl.GZPDAScanner;
import com.elderen.android.sdk.equipment.impl.HIDScanner;
import com.elderen.android.sdk.equipment.impl.MertechScanner;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.events.OnAccountClosed;
import com.elderen.android.sdk.shared.events.OnAccountStarted;
import com.elderen.android.tsd.core.controllers.PrintTemplateController;
import com.elderen.android.tsd.core.database.dao.PrintTemplateDao;
import com.elderen.android.tsd.core.models.OrmPrintTemplate;
import com.elderen.android.tsd.shared.OrmPreferences;
import com.elderen.android.tsd.shared.activities.MainActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NatiwatorSkladApp extends NatiwatorApp {

    @Override
    public void onCreate() {
        // The base class runs first, so whatever it sets up is in place before the observer below
        // is registered.
        super.onCreate();

        getApplicationContext();

        // The observer is registered statically on ProjectHelper, so each callback gets the
        // ProjectHelper and SQLiteDatabase it works on as arguments rather than capturing one.
        ProjectHelper.registerObserver(new ProjectHelper.Observer() {

            // No extra work is done when the database is first created; the per-table settings for
            // this app are applied in onDatabaseConfigure.
            @Override
            public void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase db)
                    throws SQLException {
            }

            // Each getController call below dereferences its result without a null check, so a
            // controller must already be registered for every class named here, or configuration
            // throws NullPointerException.
            @Override
            public void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase db)
                    throws SQLException {
                Class<OrmPrintTemplate> ormClass;
                ormClass = OrmPrintTemplate.class;
                // ORMLite builds the DAO over the helper's connection source; the cast holds only
                // if the DAO class configured for OrmPrintTemplate is PrintTemplateDao, and
                // otherwise throws ClassCastException.
                PrintTemplateDao templateDao = (PrintTemplateDao) DaoManager.createDao(
                        projectHelper.getDatabaseHelper().getConnectionSource(),
                        ormClass);
                // Registering the controller is what lets later lookups by OrmPrintTemplate.class
                // find this DAO, such as projectHelper.getDao in the version-8 upgrade step.
                projectHelper.registerController(new
                        PrintTemplateController(projectHelper, ormClass, templateDao));

                // Catalog types, together with OrmFile, are marked for synchronization.
                projectHelper.getController(OrmContactKind.class).setSynchronize(true);
                projectHelper.getController(OrmCurrency.class).setSynchronize(true);
                projectHelper.getController(OrmEmployee.class).setSynchronize(true);
                projectHelper.getController(OrmOrganization.class).setSynchronize(true);
                projectHelper.getController(OrmPartner.class).setSynchronize(true);
                projectHelper.getController(OrmPartnerContract.class).setSynchronize(true);
                projectHelper.getController(OrmPriceType.class).setSynchronize(true);
                projectHelper.getController(OrmProduct.class).setSynchronize(true);
                projectHelper.getController(OrmProductFeature.class).setSynchronize(true);
                projectHelper.getController(OrmProductKind.class).setSynchronize(true);
                projectHelper.getController(OrmProductUnit.class).setSynchronize(true);
                projectHelper.getController(OrmProductUnitPackageSet.class).setSynchronize(true);
                projectHelper.getController(OrmGiftCardKind.class).setSynchronize(true);
                projectHelper.getController(OrmSerialNumber.class).setSynchronize(true);
                projectHelper.getController(OrmWarehouse.class).setSynchronize(true);
                projectHelper.getController(OrmWarehouseSlot.class).setSynchronize(true);
                projectHelper.getController(OrmProductWarehouseSlot.class).setSynchronize(true);
                projectHelper.getController(OrmFile.class).setSynchronize(true);

                // All eight product document types are marked for synchronization.
                projectHelper.getController(OrmMovementOfProducts.class).setSynchronize(true);
                projectHelper.getController(OrmPostingOfProducts.class).setSynchronize(true);
                projectHelper.getController(OrmReceiptOfProducts.class).setSynchronize(true);
                projectHelper.getController(OrmRecountOfProducts.class).setSynchronize(true);
                projectHelper.getController(OrmRefundOfProducts.class).setSynchronize(true);
                projectHelper.getController(OrmSaleOfProducts.class).setSynchronize(true);
                projectHelper.getController(OrmSettingPricesOfProducts.class).setSynchronize(true);
                projectHelper.getController(OrmWriteOffOfProducts.class).setSynchronize(true);

                // Constants and the register types are marked for synchronization.
                projectHelper.getController(OrmConstant.class).setSynchronize(true);
                projectHelper.getController(OrmAssemblyState.class).setSynchronize(true);
                projectHelper.getController(OrmCurrencyRate.class).setSynchronize(true);
                projectHelper.getController(OrmDeliveryState.class).setSynchronize(true);
                projectHelper.getController(OrmContactInformation.class).setSynchronize(true);
                projectHelper.getController(OrmProductBarcode.class).setSynchronize(true);
                projectHelper.getController(OrmProductInStock.class).setSynchronize(true);
                projectHelper.getController(OrmProductPrice.class).setSynchronize(true);

                // From here on, create and edit rights are granted only to price types,
                // product-related catalogs, serial numbers, warehouses, files, the documents and
                // four registers. Contact kinds, currencies, employees, organizations, partners,
                // contracts, gift card kinds, warehouse slots, constants and the remaining
                // registers get only the synchronize flag and keep their DAO defaults.
                projectHelper.getController(OrmPriceType.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmPriceType.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmProduct.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmProduct.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmProductFeature.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmProductFeature.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmProductKind.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmProductKind.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmProductUnit.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmProductUnit.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmProductUnitPackageSet.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmProductUnitPackageSet.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmSerialNumber.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmSerialNumber.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmWarehouse.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmWarehouse.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmFile.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmFile.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmMovementOfProducts.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmMovementOfProducts.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmPostingOfProducts.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmPostingOfProducts.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmReceiptOfProducts.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmReceiptOfProducts.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmRecountOfProducts.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmRecountOfProducts.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmRefundOfProducts.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmRefundOfProducts.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmSaleOfProducts.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmSaleOfProducts.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmSettingPricesOfProducts.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmSettingPricesOfProducts.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmWriteOffOfProducts.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmWriteOffOfProducts.class).getDao().setCanEdit(true);

                // Of the registers, only product warehouse slots, barcodes, stock and prices
                // become creatable and editable.
                projectHelper.getController(OrmProductWarehouseSlot.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmProductWarehouseSlot.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmProductBarcode.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmProductBarcode.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmProductInStock.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmProductInStock.class).getDao().setCanEdit(true);

                projectHelper.getController(OrmProductPrice.class).getDao().setCanCreate(true);
                projectHelper.getController(OrmProductPrice.class).getDao().setCanEdit(true);
            }

            @Override
            public void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase db)
                    throws SQLException {
                // Binds the preference store to the helper that was just opened; the account-start
                // handler later writes to OrmPreferences through the same helper.
                OrmPreferences.init(projectHelper);

                // Candidate scanner drivers handed to openHelper; HIDScanner is not in this list,
                // yet it is looked up below through getAvailableByClass.
                List scanners = new ArrayList<>();
                scanners.add(new COMScanner(projectHelper));
                scanners.add(new AtolScanner(projectHelper));
                scanners.add(new MertechScanner(projectHelper));
                scanners.add(new GZPDAScanner(projectHelper));

                // The returned helper is used right away to pick the active scanner;
                // EquipmentHelper.closeHelper in onTerminate and OnAccountClosed releases it.
                EquipmentHelper equipmentHelper = EquipmentHelper.openHelper(projectHelper, scanners);

                // A failure while enabling the fallback is only printed, so opening the database
                // still completes without an active scanner.
                try {
                    // Fall back to the HID scanner when no scanner is enabled
                    if (equipmentHelper.getByType(EquipmentHelper.EquipmentType.SCANNER) == null) {
                        equipmentHelper.enableEquipment(
                                equipmentHelper.getAvailableByClass(HIDScanner.class), projectHelper);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase db,
                                          int oldVersion, int newVersion) throws SQLException {

                // Thresholds are cumulative: an upgrade from version 1 or 2 takes this step, and
                // one from 3 skips it.
                if (oldVersion <= 2) {
                    // Only controllers whose DAO exists and whose data class is OrmDocument or a
                    // subclass are changed; every other table keeps its schema.
                    for (ModelController controller : projectHelper.getControllerList()) {
                        ModelDao dao = controller.getDao();
                        if (dao != null) {
                            if (!OrmDocument.class.isAssignableFrom(dao.getDataClass())) {
                                continue;
                            }

                            TableInfo<?, ?> info = dao.getTableInfo();
                            // Checking before each ALTER makes the step repeatable, because SQLite
                            // rejects adding a column that already exists; a table that has one
                            // column but not the other gets only the missing one.
                            if (!projectHelper.getDatabaseHelper().isColumnExists(
                                    db,
                                    info.getTableName(),
                                    "responsible_type")) {
                                // The table name comes from the DAO's TableInfo and is quoted with
                                // backticks. The locale has no effect on %s. Rows already in the
                                // table get NULL in the new column, because no default is given.
                                dao.executeRaw(String.format(
                                        Locale.getDefault(),
                                        "ALTER TABLE `%s` ADD COLUMN `responsible_type` VARCHAR;",
                                        info.getTableName()
                                ));
                            }

                            if (!projectHelper.getDatabaseHelper().isColumnExists(
                                    db,
                                    info.getTableName(),
                                    "responsible_id")) {
                                dao.executeRaw(String.format(
                                        Locale.getDefault(),
                                        "ALTER TABLE `%s` ADD COLUMN `responsible_id` VARCHAR;",
                                        info.getTableName()
                                ));
                            }
                        }
                    }
                }

                if (oldVersion <= 8) {
                    // The DAO is null when no controller handles OrmPrintTemplate, and then
                    // nothing is deleted.
                    PrintTemplateDao dao = (PrintTemplateDao) projectHelper.getDao(OrmPrintTemplate.class);
                    if (dao != null) {
                        // A delete builder without a where clause removes every stored print
                        // template.
                        dao.deleteBuilder().delete();
                    }
                }

            }

            @Override
            public int getDatabaseVersion(ProjectHelper projectHelper) {
                // Installs created at a lower version reach onDatabaseUpgrade with that number as
                // oldVersion, and the thresholds above are compared against it.
                return 3;
            }
        });
    }

    @Override
    public void onTerminate() {
        try {
            // All three closes share one try block, so an SQLException from the project or
            // platform helper skips the closes after it; super.onTerminate still runs afterwards.
            ProjectHelper.closeHelper();
            PlatformHelper.closeHelper();
            EquipmentHelper.closeHelper();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        super.onTerminate();
    }

    /**
     * Guava EventBus calls this handler for each posted OnAccountStarted event, with the event's
     * project helper as the account's database context.
     */
    @Subscribe
    public void OnAccountStarted(OnAccountStarted event) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than an activity, and CLEAR_TASK removes any screens left in that task so MainActivity
        // becomes its only root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The activity is started before the database work below, so an SQLException there is only
        // printed and does not stop the UI from opening.
        startActivity(intent);
        try {
            ProjectHelper projectHelper = event.getProjectHelper();
            ProductInStockDao dao = (ProductInStockDao) projectHelper.getDao(OrmProductInStock.class);
            // IF NOT EXISTS makes this a no-op on every account start after the first. The index
            // covers lookups by product and warehouse together, or by product alone.
            dao.executeRaw("CREATE INDEX IF NOT EXISTS product_in_stock_product_warehouse_idx " +
                    "ON product_in_stock (product, warehouse);");

            // With no account, or no client, or a client outside test mode, the three price
            // preferences keep whatever values are stored; they are never switched back to false
            // here.
            OrmTenantAccount account = (OrmTenantAccount) projectHelper.getAccount();
            if (account != null) {
                OrmTenantClient client = account.getTenantClient();
                if (client != null && client.isTestMode()) {
                    // Test-mode clients may change the price type, change the price and give
                    // manual discounts on product items.
                    OrmPreferences.AllowProductItemChangePriceType.set(projectHelper, true);
                    OrmPreferences.AllowProductItemChangePrice.set(projectHelper, true);
                    OrmPreferences.AllowProductItemManualDiscount.set(projectHelper, true);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    @Subscribe
    public void OnAccountClosed(OnAccountClosed event) {
        // The base handling runs first, then the equipment helper opened in onDatabaseOpen is
        // closed, so the scanner is released when the account ends; the next database open creates
        // a new one.
        super.OnAccountClosed(event);

        EquipmentHelper.closeHelper();
    }

}
