// Stand-in for the maker's SDK: a scanned marked package bound to a product line of the validation screens.
package com.elderen.android.natiwator.sdk.core.models.other;

import com.elderen.android.natiwator.sdk.core.database.dao.other.PackageBarcodeItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

@DatabaseTable(tableName = "package_barcode_item", daoClass = PackageBarcodeItemDao.class)
public class PackageBarcodeItem extends OrmModel {

    @DatabaseField(columnName = "binding_key")
    private UUID bindingKey;

    @DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;

    @DatabaseField(columnName = "feature", foreign = true, foreignAutoRefresh = true)
    private OrmProductFeature feature;

    @DatabaseField(columnName = "unit", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    @DatabaseField(columnName = "series", foreign = true, foreignAutoRefresh = true)
    private OrmProductSeries series;

    @DatabaseField(columnName = "barcode")
    private String barcode;

    @DatabaseField(columnName = "gtin")
    private String gtin;

    @DatabaseField(columnName = "serial")
    private String serial;

    @DatabaseField(columnName = "checked")
    private boolean checked;

    public UUID getBindingKey() {
        return bindingKey;
    }

    public void setBindingKey(UUID bindingKey) {
        Object old = this.bindingKey;
        this.bindingKey = bindingKey;
        notifyFieldChanged("binding_key", old, bindingKey, false);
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

    public OrmProductSeries getSeries() {
        return series;
    }

    public void setSeries(OrmProductSeries series) {
        Object old = this.series;
        this.series = series;
        notifyFieldChanged("series", old, series, false);
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        Object old = this.barcode;
        this.barcode = barcode;
        notifyFieldChanged("barcode", old, barcode, false);
    }

    public String getGtin() {
        return gtin;
    }

    public void setGtin(String gtin) {
        Object old = this.gtin;
        this.gtin = gtin;
        notifyFieldChanged("gtin", old, gtin, false);
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        Object old = this.serial;
        this.serial = serial;
        notifyFieldChanged("serial", old, serial, false);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        Object old = this.checked;
        this.checked = checked;
        notifyFieldChanged("checked", old, checked, false);
    }

    /** Binds every item whose key names no line to the first line with its product, feature and unit that still has room. */
    public static void buildBindingKeys(List<PackageBarcodeItem> list, List<ProductItem> productItemList) {
        for (PackageBarcodeItem item : list) {
            if (Iterables.any(productItemList, line -> Objects.equals(line.getId(), item.bindingKey))) continue;
            ProductItem line = Iterables.find(productItemList, p -> Objects.equals(p.getProduct(), item.product) && Objects.equals(p.getFeature(), item.feature)
                    && Objects.equals(p.getUnit(), item.unit) && !isAllPackageBarcodeItemListed(list, p), null);
            item.setBindingKey(line != null ? line.getId() : null);
        }
    }

    /** The item holding this marking code (same GTIN and serial), or null. */
    public static PackageBarcodeItem findPackageBarcodeItem(List<PackageBarcodeItem> list, MarkingCode markingCode) {
        return Iterables.find(list, item -> Objects.equals(item.gtin, markingCode.getGtin()) && Objects.equals(item.serial, markingCode.getSerial()), null);
    }

    /** The items bound to the line. */
    public static OrmCollection<PackageBarcodeItem> findPackageBarcodeItemList(List<PackageBarcodeItem> list, ProductItem productItem) {
        return new OrmCollection<>(Collections2.filter(list, item -> Objects.equals(item.bindingKey, productItem.getId())));
    }

    /** Whether the line holds as many items as its quantity. */
    public static boolean isAllPackageBarcodeItemListed(List<PackageBarcodeItem> list, ProductItem productItem) {
        return OrmDecimal.valueOf(findPackageBarcodeItemList(list, productItem).size()).compareTo(productItem.getQuantity()) >= 0;
    }
}
