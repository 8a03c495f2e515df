package com.elderen.android.tsd.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.core.controllers.registers.AssemblyStateController;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.AssemblyStateRepository;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorInq;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.AppRun;
import com.j256.ormlite.dao.DaoManager;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The server's assembly calls: the list of documents to assemble, and bind, unbind, assembled kept as state rows. */
@RunWith(RobolectricTestRunner.class)
public class AssemblyStateTest {

    private AssemblyStateController controller;
    private OrmPartner buyer;
    private OrmSaleOfProducts sale;
    private OrmReceiptOfProducts receipt;

    @Before
    public void start() throws Exception {
        AppRun.startAccount();
        ProjectHelper helper = ProjectHelper.instance();
        controller = helper.getController(OrmAssemblyState.class);
        buyer = helper.<ModelDao<OrmPartner>>getDao(OrmPartner.class).queryForAll().get(0);
        OrmPartner supplier = new OrmPartner();
        supplier.setName("Supplier");
        helper.<ModelDao<OrmPartner>>getDao(OrmPartner.class).create(supplier);

        receipt = new OrmReceiptOfProducts();
        receipt.setSequenceNumber("R-7");
        receipt.setPeriodAt(DateTime.now().minusHours(2));
        receipt.setPartner(supplier);
        helper.<ModelDao<OrmReceiptOfProducts>>getDao(OrmReceiptOfProducts.class).create(receipt);

        sale = new OrmSaleOfProducts();
        sale.setSequenceNumber("S-1");
        sale.setPeriodAt(DateTime.now().minusHours(1));
        sale.setPartner(buyer);
        helper.<ModelDao<OrmSaleOfProducts>>getDao(OrmSaleOfProducts.class).create(sale);
        for (String name : new String[]{"Tea", "Sugar"}) {
            OrmProduct product = new OrmProduct();
            product.setName(name);
            helper.<ModelDao<OrmProduct>>getDao(OrmProduct.class).create(product);
            OrmSaleOfProducts.OrmProductItem line = new OrmSaleOfProducts.OrmProductItem();
            line.setId(UUID.randomUUID());
            line.setOwner(sale);
            line.setProduct(product);
            line.setQuantity(OrmDecimal.valueOf(2));
            DaoManager.createDao(helper.getDatabaseHelper().getConnectionSource(), OrmSaleOfProducts.OrmProductItem.class).create(line);
        }
    }

    @Test
    public void theListIsFilteredByPartnerSearchAndNotAssembledAndCarriesTheLines() throws Exception {
        assertEquals(List.of("S-1", "R-7"), numbers(fetch(null, null, false, 0)));
        assertEquals(List.of("S-1"), numbers(fetch(buyer, null, false, 0)));
        assertEquals(List.of("R-7"), numbers(fetch(null, "r-7", false, 0)));
        assertEquals(List.of("R-7"), numbers(fetch(null, null, false, 1)));
        OrmSaleOfProducts listed = (OrmSaleOfProducts) fetch(null, "покупат", false, 0).get(0).getDocument();
        assertEquals(2, listed.getProductItemList().size());

        controller.bulkAssembled(List.of(item(sale)), null);

        assertEquals(List.of("R-7"), numbers(fetch(null, null, true, 0)));
        assertEquals(List.of("S-1", "R-7"), numbers(fetch(null, null, false, 0)));
    }

    @Test
    public void bindUnbindAndAssembledEachKeepAStateRow() throws Exception {
        OrmWarehouseSlot slot = ProjectHelper.instance().<ModelDao<OrmWarehouseSlot>>getDao(OrmWarehouseSlot.class).queryForAll().get(0);
        AssemblyStateDao dao = ProjectHelper.instance().getDao(OrmAssemblyState.class);
        AssemblyStateRepository.RequestDocumentItem unknown = new AssemblyStateRepository.RequestDocumentItem("OrmSaleOfProducts", UUID.randomUUID(), new LBFilter());

        AssemblyStateRepository.ResponseBulkBind bound = controller.bulkBind(List.of(item(sale), unknown), slot);
        assertTrue(bound.isResult());
        assertEquals(1, bound.getDocumentItemList().size());
        assertTrue(bound.getDocumentItemList().get(0).isBound());
        assertEquals(slot, bound.getDocumentItemList().get(0).getSlot());
        assertEquals(2, ((OrmSaleOfProducts) bound.getDocumentItemList().get(0).getDocument()).getProductItemList().size());

        assertFalse(controller.bulkUnbind(List.of(item(sale)), null).getDocumentItemList().get(0).isBound());
        assertEquals(OrmAssemblyStatus.Created, dao.fetchStatus(null, sale, OrmAssemblyStatus.Created));

        controller.bulkAssembled(List.of(item(sale)), null);
        assertEquals(OrmAssemblyStatus.Assembled, dao.fetchStatus(null, sale, OrmAssemblyStatus.Created));
        assertEquals(slot, dao.fetchState(null, sale).getSlot());
        assertEquals(3, dao.countOf());
    }

    private static AssemblyStateRepository.RequestDocumentItem item(OrmDocument document) {
        LBFilter filter = new LBFilter();
        filter.getInclude().add(new LBFilterInclude("productItems"));
        return new AssemblyStateRepository.RequestDocumentItem(document.getClass().getSimpleName(), document.getId(), filter);
    }

    private List<AssemblyStateRepository.ResponseDocumentItem> fetch(OrmPartner partner, String search, boolean onlyNotAssembled, int skip) throws Exception {
        AssemblyStateRepository.RequestFetchAssemblyDocumentList request = new AssemblyStateRepository.RequestFetchAssemblyDocumentList();
        request.setTargetStatus(OrmAssemblyStatus.Assembled);
        request.setOrder(new LBFilterOrder("objectDate", LBFilterOrder.Order.DESC));
        request.setFromPeriodAt(DateTime.now().withTimeAtStartOfDay().minusDays(1));
        request.setShowOnlyNotAssembled(onlyNotAssembled);
        request.setSearch(search);
        request.setSkip(OrmDecimal.valueOf(skip));
        request.setLimit(OrmDecimal.valueOf(16));
        List<AssemblyStateRepository.RequestDocumentItem> items = new ArrayList<>();
        for (String type : new String[]{"OrmSaleOfProducts", "OrmReceiptOfProducts"}) {
            LBFilter filter = new LBFilter();
            filter.getInclude().add(new LBFilterInclude("productItems"));
            if (partner != null) {
                LBOperatorInq inq = new LBOperatorInq();
                inq.add(partner.getId().toString());
                LBFilterWhere where = new LBFilterWhere();
                where.put(inq);
                filter.getWhere().put("partnerId", where);
            }
            items.add(new AssemblyStateRepository.RequestDocumentItem(type, null, filter));
        }
        request.setDocumentItemList(items);
        return controller.fetchAssemblyDocumentList(request).getDocumentItemList();
    }

    private static List<String> numbers(List<AssemblyStateRepository.ResponseDocumentItem> items) {
        List<String> numbers = new ArrayList<>();
        for (AssemblyStateRepository.ResponseDocumentItem item : items) {
            numbers.add(item.getDocument().getSequenceNumber());
        }
        return numbers;
    }
}
