/*
 * Checks how BarcodeHelper.parse reads a scanned string against the product barcode register. It
 * also checks the register DAO's validation messages. Each test starts from an account opened by
 * AppRun.startAccount, a product named "Milk" and one registered EAN-13 barcode for it. The parse
 * tests cover a registered code, unregistered codes, marking codes whose GTIN is or is not
 * registered, and the decimal numeral form of a warehouse slot's id.
 */
package com.elderen.android.tsd.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.AppRun;
import com.elderen.android.tsd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;

/** Reading scanned codes through the barcode register, and the register's rules. */
@RunWith(RobolectricTestRunner.class)
public class ProductBarcodeTest {

    /**
     * Registered for milk in start(); the marking-code tests expect the same digits back as a GTIN
     * with a leading zero.
     */
    private static final String EAN13 = "4601234567893";
    private static final String MARKING_CODE = "0104601234567893215Ab!cd\u001D91EE06\u001D92c2Vsb2dhbg==";

    /**
     * Kept from start() so the validation test uses the same DAO that holds the stored EAN13 row.
     */
    private ProductBarcodeDao barcodeDao;
    private OrmProduct milk;

    /**
     * The account must be started before any getDao call, since the DAOs and the slot and
     * warehouse lists come from that running project.
     */
    @Before
    public void start() throws Exception {
        AppRun.startAccount();
        ProductDao productDao = ProjectHelper.instance().getDao(OrmProduct.class);
        milk = productDao.newElement();
        milk.setName("Milk");
        productDao.createOrUpdate(milk);
        barcodeDao = ProjectHelper.instance().getDao(OrmProductBarcode.class);
        barcodeDao.createOrUpdate(barcode(EAN13, milk));
    }

    @Test
    public void plainEan13FindsItsProductAndBarcode() throws Exception {
        // getProductBarcodeParseResult() is called directly on parse's return, so a registered
        // code must never yield null here.
        BarcodeHelper.ProductParseResult result = BarcodeHelper.parse(EAN13).getProductBarcodeParseResult();

        assertEquals(milk, result.getProduct());
        assertEquals(EAN13, result.getProductBarcode().getBarcode());
        assertNull(result.getMarkingCode());
    }

    @Test
    public void unknownOrWeightedCodeIsNotRead() throws Exception {
        // Neither code is registered in start(), so parse returns null outright. Compare this with
        // an unregistered marking code, which still gives a result.
        assertNull(BarcodeHelper.parse("4601234567800"));
        assertNull(BarcodeHelper.parse("2212345012345"));
    }

    @Test
    public void markingCodeFindsTheProductByItsGtin() throws Exception {
        // The product is reached through the marking code's GTIN "04601234567893", which matches
        // the registered EAN13 once the leading zero is dropped.
        BarcodeHelper.ProductParseResult result = BarcodeHelper.parse(MARKING_CODE).getProductBarcodeParseResult();

        assertEquals(milk, result.getProduct());
        assertEquals("04601234567893", result.getMarkingCode().getGtin());
        assertEquals("5Ab!cd", result.getMarkingCode().getSerial());
    }

    @Test
    public void unknownMarkingCodeIsReadWithoutProduct() throws Exception {
        // The GTIN has no barcode row, so the marking code is still parsed but carries no product.
        BarcodeHelper.ProductParseResult result = BarcodeHelper.parse("0104600000000017215serial").getProductBarcodeParseResult();

        assertNull(result.getProduct());
        assertEquals("04600000000017", result.getMarkingCode().getGtin());
    }

    @Test
    public void slotIsFoundByItsNumeralCode() throws Exception {
        // Depends on startAccount having created at least one warehouse slot; get(0) throws on an
        // empty list.
        OrmWarehouseSlot slot = ProjectHelper.instance().<WarehouseSlotDao>getDao(OrmWarehouseSlot.class).queryForAll().get(0);
        UUID id = slot.getId();
        // The numeral code is the UUID's 16 bytes, read as an unsigned big-endian integer in
        // decimal. For example, most bits 1 and least bits 0 give 2^64, that is
        // "18446744073709551616". Signum 1 keeps a UUID with its top bit set from turning
        // negative.
        String numeralCode = new BigInteger(1, ByteBuffer.allocate(16)
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array()).toString();

        // Limiting the parse to OrmWarehouseSlot means an object result is returned and no
        // product-barcode result.
        BarcodeHelper.BarcodeParseResult result = BarcodeHelper.parse(numeralCode, Collections.singletonList(OrmWarehouseSlot.class));

        assertEquals(slot, result.getObjectParseResult().getObject());
        assertNull(result.getProductBarcodeParseResult());
        // objectIdFromNumeralCode reverses the encoding above; a code that is not a decimal
        // number, such as "A-01-1", gives null.
        assertEquals(id, BarcodeHelper.objectIdFromNumeralCode(numeralCode));
        assertNull(BarcodeHelper.objectIdFromNumeralCode("A-01-1"));
    }

    @Test
    public void barcodeMustBeFilledUniqueAndGivenToAProduct() throws Exception {
        // The four calls check, in turn, an empty code, a code already stored in start(), a
        // missing product and a valid new code. Each failure reports its own string resource as
        // the reason.
        assertEquals(text(R.string.msg_barcode_not_defined), barcodeDao.validate(barcode("", milk)).getReason());
        assertEquals(text(R.string.msg_barcode_not_unique), barcodeDao.validate(barcode(EAN13, milk)).getReason());
        assertEquals(text(R.string.msg_product_not_defined), barcodeDao.validate(barcode("4607000000004", null)).getReason());
        assertTrue(barcodeDao.validate(barcode("4607000000004", milk)).isSuccess());

        // The row written in start() is re-read so that it carries its stored identity, and the
        // uniqueness check must then skip it.
        OrmProductBarcode stored = barcodeDao.queryForEq("barcode", EAN13).get(0);
        assertTrue("a stored barcode is not its own duplicate", barcodeDao.validate(stored).isSuccess());
    }

    /**
     * Builds an unsaved register row; product may be null to trigger the missing-product message.
     */
    private static OrmProductBarcode barcode(String code, OrmProduct product) {
        OrmProductBarcode barcode = new OrmProductBarcode();
        barcode.setBarcode(code);
        barcode.setProduct(product);
        return barcode;
    }

    /**
     * Resolves a string resource in the Robolectric application, so assertions compare against the
     * same localized text the DAO returns.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
