package com.elderen.android.tsd.stockdocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RecountOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.AppRun;
import com.j256.ormlite.dao.CloseableIterator;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The stock register, prices and line amounts the stock documents rest on. */
@RunWith(RobolectricTestRunner.class)
public class StockDocumentRulesTest {

    private ProjectHelper helper;
    private OrmWarehouse warehouse;
    private OrmPriceType retail;
    private OrmProduct tea;
    private OrmProduct coffee;

    @Before
    public void start() throws Exception {
        AppRun.startAccount();
        helper = ProjectHelper.instance();
        warehouse = helper.<ModelDao<OrmWarehouse>>getDao(OrmWarehouse.class)
                .queryForId(UUID.fromString("6deba7f9-b906-4b99-97ff-dba47abb6974"));
        retail = helper.<ModelDao<OrmPriceType>>getDao(OrmPriceType.class)
                .queryForId(UUID.fromString("070b0a66-e5ff-4d71-9de3-185ceddc71b5"));
        tea = product("Tea");
        coffee = product("Coffee");
    }

    @Test
    public void postingMovesStockAndUnpostingReturnsIt() throws Exception {
        ReceiptOfProductsDao receiptDao = helper.getDao(OrmReceiptOfProducts.class);
        OrmReceiptOfProducts receipt = new OrmReceiptOfProducts();
        receipt.setWarehouse(warehouse);
        receipt.getProductItemList().add(receiptLine(tea, 10));
        receipt.getProductItemList().add(receiptLine(coffee, 5));
        receiptDao.makePosted(receipt, DocumentDao.PostMode.POST);
        assertEquals(10, inStock(tea));

        WriteOffOfProductsDao writeOffDao = helper.getDao(OrmWriteOffOfProducts.class);
        OrmWriteOffOfProducts writeOff = new OrmWriteOffOfProducts();
        writeOff.setWarehouse(warehouse);
        OrmWriteOffOfProducts.OrmProductItem line = new OrmWriteOffOfProducts.OrmProductItem();
        line.setId(UUID.randomUUID());
        line.setProduct(tea);
        line.setQuantity(OrmDecimal.valueOf(3));
        writeOff.getProductItemList().add(line);
        writeOffDao.makePosted(writeOff, DocumentDao.PostMode.POST);
        assertEquals(7, inStock(tea));

        // The write-off read back for its form has its line; unposting it returns the stock.
        OrmWriteOffOfProducts stored = writeOffDao.queryForId(writeOff.getId());
        assertEquals(1, stored.getProductItemList().size());
        writeOffDao.makePosted(stored, DocumentDao.PostMode.UNPOST);
        assertFalse(writeOffDao.queryForId(writeOff.getId()).isPosted());
        assertEquals(10, inStock(tea));
        assertEquals(5, inStock(coffee));

        // A copy is a new unposted document with the same lines; written, it moves nothing.
        OrmWriteOffOfProducts copy = writeOffDao.copy(stored);
        writeOffDao.makePosted(copy, DocumentDao.PostMode.WRITE);
        assertEquals(1, writeOffDao.queryForId(copy.getId()).getProductItemList().size());
        assertEquals(10, inStock(tea));
    }

    @Test
    public void lineAmountsWithAndWithoutVatIncluded() {
        OrmReceiptOfProducts.OrmProductItem line = receiptLine(tea, 3);
        line.setPrice(OrmCurrencyNumber.valueOf(40));
        line.setVatRate(OrmVatRate.Vat20);

        OrmReceiptOfProducts.OrmProductItem.updateProductItemAmount(line, true);
        assertEquals(new OrmCurrencyNumber("120.00"), line.getAmount());
        assertEquals(new OrmCurrencyNumber("20.00"), line.getVatAmount());
        assertEquals(new OrmCurrencyNumber("120.00"), line.getAmountWithVat());

        OrmReceiptOfProducts.OrmProductItem.updateProductItemAmount(line, false);
        assertEquals(new OrmCurrencyNumber("24.00"), line.getVatAmount());
        assertEquals(new OrmCurrencyNumber("144.00"), line.getAmountWithVat());
    }

    @Test
    public void priceIsTheLatestOfThePriceTypeAtTheDate() throws Exception {
        ProductPriceDao priceDao = helper.getDao(OrmProductPrice.class);
        OrmPriceType wholesale = helper.<CatalogDao<OrmPriceType>>getDao(OrmPriceType.class).newElement();
        wholesale.setName("Wholesale");
        helper.getDao(OrmPriceType.class).createOrUpdate(wholesale);
        DateTime january = new DateTime(2024, 1, 10, 0, 0);
        price(retail, january, 100);
        price(retail, january.plusMonths(1), 120);
        price(wholesale, january, 80);

        assertEquals(new OrmCurrencyNumber("100.00"), priceDao.fetchPrice(january.plusDays(5), tea, retail, null, null, true, null));
        assertEquals(new OrmCurrencyNumber("120.00"), priceDao.fetchPrice(tea, retail, null, null, true, null));
        assertEquals(new OrmCurrencyNumber("80.00"), priceDao.fetchPrice(tea, wholesale, null, null, true, null));
        assertEquals(OrmCurrencyNumber.ZERO, priceDao.fetchPrice(january.minusDays(1), tea, retail, null, null, true, null));
        // Retail prices include VAT: without it, 120 at 20% is 100.
        assertEquals(new OrmCurrencyNumber("100.00"), priceDao.fetchPrice(tea, retail, null, null, false, OrmVatRate.Vat20));
    }

    @Test
    public void recountFillsByStockAndItsDifferencesMakeAPostingAndAWriteOff() throws Exception {
        OrmReceiptOfProducts receipt = new OrmReceiptOfProducts();
        receipt.setWarehouse(warehouse);
        receipt.getProductItemList().add(receiptLine(tea, 10));
        receipt.getProductItemList().add(receiptLine(coffee, 5));
        helper.<ReceiptOfProductsDao>getDao(OrmReceiptOfProducts.class).makePosted(receipt, DocumentDao.PostMode.POST);
        price(retail, new DateTime(2024, 1, 1, 0, 0), 50);

        // The fill reads the balance rows (as the recount screen does) and counts tea 12, coffee 4.
        ProductInStockDao stockDao = helper.getDao(OrmProductInStock.class);
        OrmRecountOfProducts recount = new OrmRecountOfProducts();
        recount.setWarehouse(warehouse);
        List<OrmProductInStock> balances = new ArrayList<>();
        try (CloseableIterator<OrmProductInStock> rows = stockDao.queryRaw(stockDao.balanceBuilder(new DateTime()).prepareStatementString(),
                stockDao.getRawRowMapper()).closeableIterator()) {
            rows.forEachRemaining(balances::add);
        }
        assertEquals(2, balances.size());
        for (OrmProductInStock balance : balances) {
            OrmRecountOfProducts.OrmProductItem line = new OrmRecountOfProducts.OrmProductItem();
            line.setId(UUID.randomUUID());
            line.setProduct(balance.getProduct());
            line.setQuantityAccounting(balance.getInStock());
            line.setQuantity(OrmDecimal.valueOf(balance.getProduct().equals(tea) ? 12 : 4));
            recount.getProductItemList().add(line);
        }
        helper.<RecountOfProductsDao>getDao(OrmRecountOfProducts.class).makePosted(recount, DocumentDao.PostMode.POST);
        assertEquals(10, inStock(tea));

        OrmPostingOfProducts posting = helper.<PostingOfProductsDao>getDao(OrmPostingOfProducts.class).createFor(recount);
        assertEquals(1, posting.getProductItemList().size());
        assertEquals(tea, posting.getProductItemList().get(0).getProduct());
        assertEquals(OrmDecimal.valueOf(2), posting.getProductItemList().get(0).getQuantity());
        assertEquals(new OrmCurrencyNumber("100.00"), posting.getAmount());
        OrmWriteOffOfProducts writeOff = helper.<WriteOffOfProductsDao>getDao(OrmWriteOffOfProducts.class).createFor(recount);
        assertEquals(coffee, writeOff.getProductItemList().get(0).getProduct());
        assertEquals(OrmDecimal.valueOf(1), writeOff.getProductItemList().get(0).getQuantity());
        assertTrue(writeOff.getRecountOfProducts() == recount);
    }

    private OrmProduct product(String name) throws Exception {
        ProductDao dao = helper.getDao(OrmProduct.class);
        OrmProduct product = dao.newElement();
        product.setName(name);
        dao.createOrUpdate(product);
        return product;
    }

    private static OrmReceiptOfProducts.OrmProductItem receiptLine(OrmProduct product, int quantity) {
        OrmReceiptOfProducts.OrmProductItem line = new OrmReceiptOfProducts.OrmProductItem();
        line.setId(UUID.randomUUID());
        line.setProduct(product);
        line.setQuantity(OrmDecimal.valueOf(quantity));
        return line;
    }

    private void price(OrmPriceType priceType, DateTime period, int price) throws Exception {
        OrmProductPrice row = new OrmProductPrice();
        row.setPeriod(period);
        row.setPriceType(priceType);
        row.setProduct(tea);
        row.setPrice(OrmCurrencyNumber.valueOf(price));
        helper.getDao(OrmProductPrice.class).create(row);
        OrmProductPrice other = new OrmProductPrice();
        other.setPeriod(period);
        other.setPriceType(priceType);
        other.setProduct(coffee);
        other.setPrice(OrmCurrencyNumber.valueOf(price));
        helper.getDao(OrmProductPrice.class).create(other);
    }

    private int inStock(OrmProduct product) throws Exception {
        return helper.<ProductInStockDao>getDao(OrmProductInStock.class).getInStock(product, null, warehouse)[0].intValueExact();
    }
}
