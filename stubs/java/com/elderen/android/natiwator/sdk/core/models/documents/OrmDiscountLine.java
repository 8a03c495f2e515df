// Stand-in for the maker's SDK: the base of the product lines sold from a warehouse at a price type, with discount percents.
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.j256.ormlite.field.DatabaseField;

import java.util.List;

public abstract class OrmDiscountLine extends OrmVatLine {

    @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = "auto_discount_percent", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal autoDiscountPercent = OrmDecimal.ZERO;

    @DatabaseField(columnName = "manual_discount_percent", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal manualDiscountPercent = OrmDecimal.ZERO;

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        Object old = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged("warehouse", old, warehouse, false);
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public void setPriceType(OrmPriceType priceType) {
        Object old = this.priceType;
        this.priceType = priceType;
        notifyFieldChanged("price_type", old, priceType, false);
    }

    public OrmDecimal getAutoDiscountPercent() {
        return autoDiscountPercent;
    }

    public void setAutoDiscountPercent(OrmDecimal autoDiscountPercent) {
        Object old = this.autoDiscountPercent;
        this.autoDiscountPercent = autoDiscountPercent;
        notifyFieldChanged("auto_discount_percent", old, autoDiscountPercent, false);
    }

    public OrmDecimal getManualDiscountPercent() {
        return manualDiscountPercent;
    }

    public void setManualDiscountPercent(OrmDecimal manualDiscountPercent) {
        Object old = this.manualDiscountPercent;
        this.manualDiscountPercent = manualDiscountPercent;
        notifyFieldChanged("manual_discount_percent", old, manualDiscountPercent, false);
    }

    /** Discount = price x quantity x (auto + manual discount percent, as fractions). */
    @Override
    protected OrmCurrencyNumber discount() {
        return money(getPrice().multiply(getQuantity()).multiply(autoDiscountPercent.add(manualDiscountPercent)));
    }

    public static OrmCurrencyNumber fetchDiscount(List<? extends OrmDiscountLine> list, boolean includeVat) {
        OrmCurrencyNumber sum = OrmCurrencyNumber.ZERO;
        for (OrmDiscountLine item : list) sum = sum.add(item.discount());
        return sum;
    }

    /** Price less the auto and manual discount percents (fractions of the price). */
    public static OrmCurrencyNumber fetchPriceWithDiscount(OrmDiscountLine item, boolean includeVat) {
        return money(item.getPrice().multiply(OrmDecimal.ONE.subtract(item.autoDiscountPercent).subtract(item.manualDiscountPercent)));
    }
}
