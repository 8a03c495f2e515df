package com.elderen.android.tsd.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.core.controllers.registers.ProductWarehouseSlotController;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductWarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Bindings of products to warehouse slots: one per product and slot, the first one primary, destroyed for good. */
@RunWith(RobolectricTestRunner.class)
public class ProductWarehouseSlotRulesTest {

    private ProductWarehouseSlotDao dao;
    private OrmWarehouse warehouse;
    private OrmWarehouseSlot slot1;
    private OrmWarehouseSlot slot2;
    private OrmProduct product;

    @Before
    public void start() throws Exception {
        AppRun.startAccount();
        ProjectHelper helper = ProjectHelper.instance();
        dao = helper.getDao(OrmProductWarehouseSlot.class);
        warehouse = helper.<WarehouseDao>getDao(OrmWarehouse.class).queryForAll().get(0);
        List<OrmWarehouseSlot> slots = helper.<WarehouseSlotDao>getDao(OrmWarehouseSlot.class).queryBuilder().orderBy("name", true).query();
        slot1 = slots.get(0);
        slot2 = slots.get(1);
        product = new OrmProduct();
        product.setName("Tea");
        helper.<ProductDao>getDao(OrmProduct.class).create(product);
    }

    @Test
    public void theFirstBindingIsPrimaryAndASecondToTheSameSlotIsSeen() throws Exception {
        assertFalse(dao.hasPrimarySlot(warehouse, product));
        dao.bulkUpsert(List.of(binding(slot1, !dao.hasPrimarySlot(warehouse, product))));

        assertTrue(dao.hasSlot(warehouse, product, slot1));
        assertFalse(dao.hasSlot(warehouse, product, slot2));
        assertTrue(dao.hasPrimarySlot(warehouse, product));

        dao.bulkUpsert(List.of(binding(slot2, !dao.hasPrimarySlot(warehouse, product))));
        ProductItem line = new ProductItem();
        line.setProduct(product);
        List<OrmProductWarehouseSlot> slots = dao.fetchProductItemListSlots(warehouse, List.of(line));
        assertEquals(List.of(slot1, slot2), List.of(slots.get(0).getSlot(), slots.get(1).getSlot()));
        assertTrue(slots.get(0).isPrimarySlot());
        assertFalse(slots.get(1).isPrimarySlot());
    }

    @Test
    public void aDestroyedBindingStaysGoneAfterSync() throws Exception {
        OrmProductWarehouseSlot binding = binding(slot1, true);
        dao.bulkUpsert(List.of(binding));
        ProductWarehouseSlotController controller = ProjectHelper.instance().getController(OrmProductWarehouseSlot.class);

        controller.bulkDestroy(List.of(binding));
        assertTrue(SyncService.instance().sync());

        assertFalse(dao.hasSlot(warehouse, product, slot1));
        assertEquals(0, dao.countOf());
    }

    private OrmProductWarehouseSlot binding(OrmWarehouseSlot slot, boolean primary) {
        OrmProductWarehouseSlot binding = new OrmProductWarehouseSlot();
        binding.setProduct(product);
        binding.setWarehouse(warehouse);
        binding.setSlot(slot);
        binding.setPrimarySlot(primary);
        return binding;
    }
}
