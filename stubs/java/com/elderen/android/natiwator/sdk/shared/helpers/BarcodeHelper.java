// Stand-in for the maker's SDK: reads a scanned code as a product barcode of the barcode register, a GS1 DataMatrix marking code (found by its GTIN) or an object's numeral code.
package com.elderen.android.natiwator.sdk.shared.helpers;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.parsers.MarkingCodeParser;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.stmt.SelectArg;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BarcodeHelper {

    /** A product code: a barcode of the register, or a marking code. Null when the code is neither. */
    public static BarcodeParseResult parse(String barcode) throws SQLException {
        return parse(barcode, Collections.emptyList());
    }

    /** As parse(String), and also an object of one of the types whose numeral code the code is. */
    public static BarcodeParseResult parse(String barcode, List<Class<?>> objectTypes) throws SQLException {
        ObjectParseResult objectResult = null;
        UUID objectId = objectIdFromNumeralCode(barcode);
        if (objectId != null) {
            for (Class<?> objectType : objectTypes) {
                ModelDao<? extends OrmModel> dao = ProjectHelper.instance().getDao(objectType);
                OrmModel object = dao.queryForId(objectId);
                if (object != null && !object.isDeleted()) {
                    objectResult = new ObjectParseResult(object);
                    break;
                }
            }
        }
        ProductParseResult productResult = parseProduct(barcode);
        return productResult == null && objectResult == null ? null : new BarcodeParseResult(productResult, objectResult);
    }

    /** The id an object's numeral code (the id as one decimal number) names; null when the code is not one. */
    public static UUID objectIdFromNumeralCode(String code) {
        if (code == null || !code.matches("\\d{1,39}")) {
            return null;
        }
        BigInteger value = new BigInteger(code);
        if (value.bitLength() > 128) {
            return null;
        }
        return new UUID(value.shiftRight(64).longValue(), value.longValue());
    }

    private static ProductParseResult parseProduct(String barcode) throws SQLException {
        MarkingCode markingCode = null;
        try {
            markingCode = MarkingCodeParser.instance().fromDataMatrixString(barcode);
        } catch (RuntimeException notMarkingCode) {
            // a plain barcode
        }
        // A GTIN-14 with a leading zero is the EAN-13 printed on the pack, so each form finds the other.
        String code = markingCode != null ? markingCode.getGtin() : barcode;
        List<SelectArg> codes = new ArrayList<>();
        codes.add(new SelectArg(code));
        if (code.matches("0\\d{13}")) {
            codes.add(new SelectArg(code.substring(1)));
        } else if (code.matches("\\d{13}")) {
            codes.add(new SelectArg("0" + code));
        }
        ProductBarcodeDao barcodeDao = ProjectHelper.instance().getDao(OrmProductBarcode.class);
        OrmProductBarcode productBarcode = barcodeDao.queryBuilder().where()
                .eq("deleted", false).and().in("barcode", codes).queryForFirst();
        if (productBarcode == null) {
            // An unknown marking code is still read: its GTIN can be given to a product.
            return markingCode != null ? new ProductParseResult(null, markingCode) : null;
        }
        ProductParseResult result = new ProductParseResult(productBarcode, markingCode);
        OrmProduct product = productBarcode.getProduct();
        if (markingCode != null && product != null && product.isUseSerialNumbers()) {
            SerialNumberDao serialNumberDao = ProjectHelper.instance().getDao(OrmSerialNumber.class);
            for (OrmSerialNumber serialNumber : serialNumberDao.builderForProduct(product).query()) {
                if (markingCode.getSerial().equals(serialNumber.getName())) {
                    result.serialNumber = serialNumber;
                }
            }
        }
        return result;
    }

    public static class BarcodeParseResult {

        private final ProductParseResult productBarcodeParseResult;
        private final ObjectParseResult objectParseResult;

        BarcodeParseResult(ProductParseResult productBarcodeParseResult, ObjectParseResult objectParseResult) {
            this.productBarcodeParseResult = productBarcodeParseResult;
            this.objectParseResult = objectParseResult;
        }

        public ProductParseResult getProductBarcodeParseResult() {
            return productBarcodeParseResult;
        }

        public ObjectParseResult getObjectParseResult() {
            return objectParseResult;
        }
    }

    /** The product a code marks; a marking code not in the register has no product. */
    public static class ProductParseResult {

        private final OrmProductBarcode productBarcode;
        private final MarkingCode markingCode;
        private OrmSerialNumber serialNumber;

        ProductParseResult(OrmProductBarcode productBarcode, MarkingCode markingCode) {
            this.productBarcode = productBarcode;
            this.markingCode = markingCode;
        }

        public OrmProductBarcode getProductBarcode() {
            return productBarcode;
        }

        public OrmProduct getProduct() {
            return productBarcode != null ? productBarcode.getProduct() : null;
        }

        public OrmProductFeature getFeature() {
            return productBarcode != null ? productBarcode.getFeature() : null;
        }

        public OrmProductUnit getUnit() {
            return productBarcode != null ? productBarcode.getUnit() : null;
        }

        /** Codes here carry no series. */
        public OrmProductSeries getSeries() {
            return null;
        }

        public OrmSerialNumber getSerialNumber() {
            return serialNumber;
        }

        public MarkingCode getMarkingCode() {
            return markingCode;
        }
    }

    public static class ObjectParseResult {

        private final Object object;

        ObjectParseResult(Object object) {
            this.object = object;
        }

        public Object getObject() {
            return object;
        }
    }
}
