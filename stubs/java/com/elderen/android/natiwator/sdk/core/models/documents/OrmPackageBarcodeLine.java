// Stand-in for the maker's SDK: the base of the scanned marked packages bound to a product line (binding key = the line's id).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DatabaseField;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public abstract class OrmPackageBarcodeLine extends OrmProductLine {

    @DatabaseField(columnName = "binding_key")
    private UUID bindingKey;

    @DatabaseField(columnName = "series", foreign = true, foreignAutoRefresh = true)
    private OrmProductSeries series;

    @DatabaseField(columnName = "barcode")
    private String barcode;

    @DatabaseField(columnName = "gtin")
    private String gtin;

    @DatabaseField(columnName = "serial")
    private String serial;

    public UUID getBindingKey() {
        return bindingKey;
    }

    public void setBindingKey(UUID bindingKey) {
        Object old = this.bindingKey;
        this.bindingKey = bindingKey;
        notifyFieldChanged("binding_key", old, bindingKey, false);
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

    /** Binds the line to this item (the key is the line's id). */
    public void setBindingKey(OrmStockLine productItem) {
        setBindingKey(productItem != null ? productItem.getId() : null);
    }

    /** Binds every item whose key names no line to the first line with its product, feature and unit that still has room. */
    public static void buildBindingKeys(List<? extends OrmPackageBarcodeLine> list, List<? extends OrmStockLine> productItemList) {
        for (OrmPackageBarcodeLine item : list) {
            if (Iterables.any(productItemList, line -> Objects.equals(line.getId(), item.bindingKey))) continue;
            OrmStockLine line = Iterables.find(productItemList, p -> Objects.equals(p.getProduct(), item.getProduct()) && Objects.equals(p.getFeature(), item.getFeature())
                    && Objects.equals(p.getUnit(), item.getUnit()) && !isAllPackageBarcodeItemListed(list, p), null);
            item.setBindingKey(line != null ? line.getId() : null);
        }
    }

    /** The item holding this marking code (same GTIN and serial), or null. */
    public static <B extends OrmPackageBarcodeLine> B findPackageBarcodeItem(List<B> list, MarkingCode markingCode) {
        return Iterables.find(list, item -> Objects.equals(item.getGtin(), markingCode.getGtin()) && Objects.equals(item.getSerial(), markingCode.getSerial()), null);
    }

    /** The items bound to the line. */
    public static <B extends OrmPackageBarcodeLine> OrmCollection<B> findPackageBarcodeItemList(List<B> list, OrmStockLine productItem) {
        return new OrmCollection<>(Collections2.filter(list, item -> Objects.equals(item.getBindingKey(), productItem.getId())));
    }

    /** Whether the line holds as many items as its quantity. */
    public static boolean isAllPackageBarcodeItemListed(List<? extends OrmPackageBarcodeLine> list, OrmStockLine productItem) {
        return OrmDecimal.valueOf(findPackageBarcodeItemList(list, productItem).size()).compareTo(productItem.getQuantity()) >= 0;
    }

    /** Removes the items bound to the line. */
    public static void removePackageBarcodeItemList(List<? extends OrmPackageBarcodeLine> list, OrmStockLine productItem) {
        list.removeAll(findPackageBarcodeItemList(list, productItem));
    }
}
