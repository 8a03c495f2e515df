// Stand-in for the maker's SDK: the base of the product lines that count stock (series, serial number, quantity).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DatabaseField;

import java.util.List;
import java.util.Objects;

public abstract class OrmStockLine extends OrmProductLine {

    @DatabaseField(columnName = "series", foreign = true, foreignAutoRefresh = true)
    private OrmProductSeries series;

    @DatabaseField(columnName = "serial_number", foreign = true, foreignAutoRefresh = true)
    private OrmSerialNumber serialNumber;

    @DatabaseField(columnName = "quantity", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal quantity = OrmDecimal.ZERO;

    public OrmProductSeries getSeries() {
        return series;
    }

    public void setSeries(OrmProductSeries series) {
        Object old = this.series;
        this.series = series;
        notifyFieldChanged("series", old, series, false);
    }

    public OrmSerialNumber getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(OrmSerialNumber serialNumber) {
        Object old = this.serialNumber;
        this.serialNumber = serialNumber;
        notifyFieldChanged("serial_number", old, serialNumber, false);
    }

    public OrmDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(OrmDecimal quantity) {
        Object old = this.quantity;
        this.quantity = quantity;
        notifyFieldChanged("quantity", old, quantity, false);
    }

    /** Whether the line has this product, feature, unit and serial number. */
    boolean matches(OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
        return Objects.equals(getProduct(), product) && Objects.equals(getFeature(), feature)
                && Objects.equals(getUnit(), unit) && Objects.equals(this.serialNumber, serialNumber);
    }

    /** The first line with this product, feature, unit and serial number, or null. */
    public static <I extends OrmStockLine> I findProductItem(List<I> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
        return Iterables.find(list, item -> item.matches(product, feature, unit, serialNumber), null);
    }
}
