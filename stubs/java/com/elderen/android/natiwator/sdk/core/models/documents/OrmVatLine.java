// Stand-in for the maker's SDK: the base of the product lines with VAT, and their line math.
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmCurrencyNumberPersister;
import com.google.common.collect.Collections2;
import com.j256.ormlite.field.DatabaseField;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class OrmVatLine extends OrmAmountLine {

    @DatabaseField(columnName = "vat_rate")
    private OrmVatRate vatRate;

    @DatabaseField(columnName = "vat_amount", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = "amount_with_vat", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

    public OrmVatRate getVatRate() {
        return vatRate;
    }

    public void setVatRate(OrmVatRate vatRate) {
        Object old = this.vatRate;
        this.vatRate = vatRate;
        notifyFieldChanged("vat_rate", old, vatRate, false);
    }

    public OrmCurrencyNumber getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(OrmCurrencyNumber vatAmount) {
        Object old = this.vatAmount;
        this.vatAmount = vatAmount;
        notifyFieldChanged("vat_amount", old, vatAmount, false);
    }

    public OrmCurrencyNumber getAmountWithVat() {
        return amountWithVat;
    }

    public void setAmountWithVat(OrmCurrencyNumber amountWithVat) {
        Object old = this.amountWithVat;
        this.amountWithVat = amountWithVat;
        notifyFieldChanged("amount_with_vat", old, amountWithVat, false);
    }

    /** The line's discount, taken off price x quantity; none unless the line has discount percents. */
    protected OrmCurrencyNumber discount() {
        return OrmCurrencyNumber.ZERO;
    }

    /** Every line with this product, feature, unit and serial number, in list order. */
    public static <I extends OrmVatLine> OrmCollection<I> findProductItemList(List<I> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
        return new OrmCollection<>(Collections2.filter(list, item -> item.matches(product, feature, unit, serialNumber)));
    }

    /** Sets amount (less the discount), VAT and amount with VAT; with includeVat the VAT is inside the amount, otherwise on top of it. */
    public static void updateProductItemAmount(OrmVatLine item, boolean includeVat) {
        item.setAmount(money(item.getPrice().multiply(item.getQuantity()).subtract(item.discount())));
        item.setVatAmount(vatAmount(item.getAmount(), item.vatRate, includeVat));
        item.setAmountWithVat(fetchAmountWithVat(item, includeVat));
    }

    /** Sum of the line amounts before discount. */
    public static OrmCurrencyNumber fetchAmount(List<? extends OrmVatLine> list, boolean includeVat) {
        OrmCurrencyNumber sum = OrmCurrencyNumber.ZERO;
        for (OrmVatLine item : list) sum = sum.add(item.getAmount().add(item.discount()));
        return sum;
    }

    public static OrmCurrencyNumber fetchAmountWithVat(OrmVatLine item, boolean includeVat) {
        return includeVat ? item.getAmount() : item.getAmount().add(vatAmount(item.getAmount(), item.vatRate, false));
    }

    public static OrmCurrencyNumber fetchAmountWithVat(List<? extends OrmVatLine> list, boolean includeVat) {
        OrmCurrencyNumber sum = OrmCurrencyNumber.ZERO;
        for (OrmVatLine item : list) sum = sum.add(fetchAmountWithVat(item, includeVat));
        return sum;
    }

    public static OrmCurrencyNumber fetchVatAmount(List<? extends OrmVatLine> list, boolean includeVat) {
        OrmCurrencyNumber sum = OrmCurrencyNumber.ZERO;
        for (OrmVatLine item : list) sum = sum.add(vatAmount(item.getAmount(), item.vatRate, includeVat));
        return sum;
    }

    /** VAT summed per rate, in the order the rates first appear. */
    public static Map<OrmVatRate, OrmCurrencyNumber> fetchVatAmountByRate(List<? extends OrmVatLine> list, boolean includeVat) {
        Map<OrmVatRate, OrmCurrencyNumber> result = new LinkedHashMap<>();
        for (OrmVatLine item : list) {
            if (item.vatRate != null) result.merge(item.vatRate, vatAmount(item.getAmount(), item.vatRate, includeVat), OrmCurrencyNumber::add);
        }
        return result;
    }

    /** VAT of an amount at a rate: amount x rate / (100 + rate) when the amount includes it, amount x rate / 100 otherwise. */
    static OrmCurrencyNumber vatAmount(OrmCurrencyNumber amount, OrmVatRate vatRate, boolean includeVat) {
        BigDecimal rate = vatRate == null ? BigDecimal.ZERO : vatRate.getPercent();
        BigDecimal hundred = BigDecimal.valueOf(100);
        return money(amount.multiply(rate).divide(includeVat ? hundred.add(rate) : hundred, 10, RoundingMode.HALF_UP));
    }
}
