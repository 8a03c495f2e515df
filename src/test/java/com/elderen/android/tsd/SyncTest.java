/*
 * Robolectric tests of syncing with the cloud server through the platform. Starting the account
 * must pull the rows the server already holds before OnAccountStarted is posted. A saved price
 * type must be pushed by a sync job that AppRun runs, and then pulled into the database of a newly
 * started account. Print templates must be neither queued, pushed nor pulled. Each test starts the
 * account itself before it checks anything.
 */
package com.elderen.android.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PriceTypeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.other.OrmTenantAccount;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.core.network.cloud.CloudServer;
import com.elderen.android.sdk.core.network.services.SyncJob;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.shared.context.PlatformHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.events.OnAccountStarted;
import com.elderen.android.tsd.core.database.dao.PrintTemplateDao;
import com.elderen.android.tsd.core.models.OrmPrintTemplate;
import com.evernote.android.job.Job;
import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void accountStartPullsTheSeededRowsBeforeTheAppHearsOfIt() throws Exception {
        // Records the organization count when the event is handled: one entry means the event came
        // once, and a value of 1 means the pull had already finished.
        List<Long> organizationsAtStart = new ArrayList<>();
        ElderenPlatform.instance().getEventBus().register(new Object() {
            @Subscribe
            public void onStarted(OnAccountStarted event) throws Exception {
                organizationsAtStart.add(event.getProjectHelper().getDao(OrmOrganization.class).countOf());
            }
        });
        AppRun.startAccount();

        assertEquals(List.of(1L), organizationsAtStart);
        ProjectHelper helper = ProjectHelper.instance();
        OrmEmployee employee = ((EmployeeDao) helper.getDao(OrmEmployee.class)).queryForAll().get(0);
        // A pulled row is marked VERIFIED, as it matches the server.
        assertEquals(OrmModel.SyncState.VERIFIED, employee.getSyncState());
        // The employee's organization and warehouse resolve to full pulled rows, not just ids.
        assertTrue(employee.getOrganization().isAmountIncludeVat());
        assertEquals("Основной склад", employee.getWarehouse().getName());
        assertEquals(1, helper.getDao(OrmPartner.class).countOf());
        List<OrmWarehouseSlot> slots = helper.getDao(OrmWarehouseSlot.class).queryForAll();
        assertEquals(2, slots.size());
        // The first slot belongs to the employee's warehouse.
        assertEquals(employee.getWarehouse(), slots.get(0).getOwner());
    }

    @Test
    public void savedPriceTypeIsPushedByTheSyncJobAndPulledIntoAFreshDatabase() throws Exception {
        AppRun.startAccount();
        PriceTypeDao dao = ProjectHelper.instance().getDao(OrmPriceType.class);
        OrmPriceType priceType = dao.newElement();
        priceType.setName("Wholesale");
        dao.createOrUpdate(priceType);
        // Scheduling queues a job for the row; isSync reports that a job is pending.
        SyncJob.schedule(priceType);
        assertTrue(SyncJob.isSync(priceType));

        assertEquals(Job.Result.SUCCESS, AppRun.runSyncJob());

        // Success leaves no queued job rows and marks the pushed row VERIFIED.
        assertEquals(0, ProjectHelper.instance().getDao(OrmSyncJob.class).countOf());
        assertEquals(OrmModel.SyncState.VERIFIED, dao.queryForId(priceType.getId()).getSyncState());
        // Long.MIN_VALUE asks for every change the server holds, one of which must carry the price
        // type's id.
        assertTrue(CloudServer.instance().changedSince("OrmPriceType", Long.MIN_VALUE).stream()
                .anyMatch(json -> json.contains(priceType.getId().toString())));

        // An account with a random id opens a different, empty database, so the price type can
        // only come from the pull on start.
        OrmTenantAccount otherAccount = new OrmTenantAccount();
        otherAccount.setId(UUID.randomUUID());
        PlatformHelper.instance().startAccount(otherAccount);
        PriceTypeDao freshDao = ProjectHelper.instance().getDao(OrmPriceType.class);
        OrmPriceType pulled = freshDao.queryForId(priceType.getId());
        assertEquals("Wholesale", pulled.getName());
        assertEquals(OrmModel.SyncState.VERIFIED, pulled.getSyncState());
    }

    @Test
    public void printTemplatesAreNeitherPushedNorPulled() throws Exception {
        AppRun.startAccount();
        OrmPrintTemplate template = ((PrintTemplateDao) ProjectHelper.instance().getDao(OrmPrintTemplate.class))
                .getPredefined(PrintTemplateDao.PREDEFINED_MOVEMENT_OF_PRODUCTS_INVOICE);

        SyncJob.schedule(template);

        // Scheduling a print template queues nothing.
        assertFalse(SyncJob.isSync(template));
        // PrintTemplateController.synchronize throws: the sync would fail if it pulled print templates.
        assertTrue(SyncService.instance().sync());
        // The server holds no print templates at all, so none were pushed.
        assertTrue(CloudServer.instance().changedSince("OrmPrintTemplate", Long.MIN_VALUE).isEmpty());
    }
}
