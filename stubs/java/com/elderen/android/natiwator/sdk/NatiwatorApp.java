// Stand-in for the maker's SDK: the application base; registers the SDK's models and signs in one local account.
package com.elderen.android.natiwator.sdk;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.elderen.android.natiwator.sdk.core.controllers.registers.AssemblyStateController;
import com.elderen.android.natiwator.sdk.core.controllers.registers.ProductWarehouseSlotController;
import com.elderen.android.natiwator.sdk.core.models.catalogs.*;
import com.elderen.android.natiwator.sdk.core.models.documents.*;
import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.natiwator.sdk.core.models.registers.*;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.cloud.CloudRepository;
import com.elderen.android.sdk.core.network.cloud.CloudServer;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.events.OnAccountClosed;
import com.evernote.android.job.JobManager;
import com.google.common.eventbus.Subscribe;

import java.sql.SQLException;
import java.util.UUID;

public class NatiwatorApp extends Application {

    /** The one local account that the sign-in stand-in opens. */
    public static final UUID LOCAL_ACCOUNT_ID = UUID.fromString("93dc4f64-6525-4dd3-a56a-c275a1336571");

    static final Class<?>[] MODELS = {
            OrmContactKind.class, OrmCurrency.class, OrmEmployee.class, OrmGiftCardKind.class, OrmOrganization.class,
            OrmPartner.class, OrmPartnerContract.class, OrmPriceType.class, OrmProduct.class, OrmProductFeature.class,
            OrmProductKind.class, OrmProductSeries.class, OrmProductUnit.class, OrmProductUnitPackageSet.class,
            OrmSerialNumber.class, OrmWarehouse.class, OrmWarehouseSlot.class, OrmFile.class, OrmSyncJob.class,
            OrmMovementOfProducts.class, OrmPostingOfProducts.class, OrmReceiptOfProducts.class,
            OrmRecountOfProducts.class, OrmRefundOfProducts.class, OrmSaleOfProducts.class,
            OrmSettingPricesOfProducts.class, OrmWriteOffOfProducts.class, OrmConstant.class,
            OrmAssemblyState.class, OrmContactInformation.class, OrmCurrencyRate.class, OrmDeliveryState.class,
            OrmProductBarcode.class, OrmProductInStock.class, OrmProductPrice.class, OrmProductWarehouseSlot.class,
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ElderenPlatform.init(this);
        ElderenPlatform.instance().getEventBus().register(this);
        CloudServer.init(this);
        SyncService.init(this);
        JobManager.create(this).addJobCreator(tag -> SyncJob.TAG.equals(tag) ? new SyncJob() : null);
        PlatformHelper.openHelper(this);
        ProjectHelper.clearObservers();
        ProjectHelper.registerObserver(new ProjectHelper.Observer() {
            @Override
            public void onDatabaseCreate(ProjectHelper projectHelper, SQLiteDatabase db) {
            }

            @Override
            public void onDatabaseConfigure(ProjectHelper projectHelper, SQLiteDatabase db) throws SQLException {
                for (Class<?> modelClass : MODELS) {
                    projectHelper.registerModel(modelClass);
                    ModelController controller = projectHelper.getController(modelClass);
                    controller.setRepository(new CloudRepository<>(controller.getDao()));
                }
                ModelController assemblyState = projectHelper.getController(OrmAssemblyState.class);
                projectHelper.registerController(new AssemblyStateController(projectHelper, assemblyState.getDao(), assemblyState.getRepository()));
                ModelController productWarehouseSlot = projectHelper.getController(OrmProductWarehouseSlot.class);
                projectHelper.registerController(new ProductWarehouseSlotController(projectHelper, productWarehouseSlot.getDao(), productWarehouseSlot.getRepository()));
            }

            @Override
            public void onDatabaseOpen(ProjectHelper projectHelper, SQLiteDatabase db) {
            }

            @Override
            public void onDatabaseUpgrade(ProjectHelper projectHelper, SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public int getDatabaseVersion(ProjectHelper projectHelper) {
                return 1;
            }
        });
        // The sign-in stand-in opens the local account once the application has been created.
        new Handler(Looper.getMainLooper()).post(this::signIn);
    }

    /** Sign-in stand-in: no login screen, one local account of a client in test mode. */
    private void signIn() {
        OrmTenantClient client = new OrmTenantClient();
        client.setId(LOCAL_ACCOUNT_ID);
        client.setName("Local client");
        client.setTestMode(true);
        OrmTenantAccount account = new OrmTenantAccount();
        account.setId(LOCAL_ACCOUNT_ID);
        account.setTenantClient(client);
        try {
            PlatformHelper.instance().startAccount(account);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Subscribe
    public void OnAccountClosed(OnAccountClosed event) {
    }
}
