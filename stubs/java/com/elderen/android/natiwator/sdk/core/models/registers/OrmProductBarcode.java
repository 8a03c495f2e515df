// Stand-in for the maker's SDK: the register of product barcodes.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductBarcodeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "product_barcode", daoClass = ProductBarcodeDao.class)
public class OrmProductBarcode extends OrmModel {

    @DatabaseField(columnName = "barcode")
    private String barcode;

    @DatabaseField(columnName = "gtin")
    private String gtin;

    @DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;

    @DatabaseField(columnName = "feature", foreign = true, foreignAutoRefresh = true)
    private OrmProductFeature feature;

    @DatabaseField(columnName = "unit", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        Object old = this.barcode;
        this.barcode = barcode;
        notifyFieldChanged("barcode", old, barcode, false);
    }

    /** A marking code's GTIN: it is also the code the product is found by. */
    public void setGtin(String gtin) {
        Object old = this.gtin;
        this.gtin = gtin;
        notifyFieldChanged("gtin", old, gtin, false);
        setBarcode(gtin);
    }

    public OrmProduct getProduct() {
        return product;
    }

    public void setProduct(OrmProduct product) {
        Object old = this.product;
        this.product = product;
        notifyFieldChanged("product", old, product, false);
    }

    public OrmProductFeature getFeature() {
        return feature;
    }

    public void setFeature(OrmProductFeature feature) {
        Object old = this.feature;
        this.feature = feature;
        notifyFieldChanged("feature", old, feature, false);
    }

    public OrmProductUnit getUnit() {
        return unit;
    }

    public void setUnit(OrmProductUnit unit) {
        Object old = this.unit;
        this.unit = unit;
        notifyFieldChanged("unit", old, unit, false);
    }

    /** A barcode reads as its code. */
    @Override
    public String toString() {
        return barcode != null ? barcode : "";
    }
}
