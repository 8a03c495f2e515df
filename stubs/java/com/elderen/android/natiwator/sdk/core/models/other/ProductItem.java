// Stand-in for the maker's SDK: a product line of the selection and validation screens.
package com.elderen.android.natiwator.sdk.core.models.other;

import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmCurrencyNumberPersister;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;

@DatabaseTable(tableName = "product_item", daoClass = ProductItemDao.class)
public class ProductItem extends OrmModel {

    @DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;

    @DatabaseField(columnName = "feature", foreign = true, foreignAutoRefresh = true)
    private OrmProductFeature feature;

    @DatabaseField(columnName = "unit", foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    @DatabaseField(columnName = "series", foreign = true, foreignAutoRefresh = true)
    private OrmProductSeries series;

    @DatabaseField(columnName = "serial_number", foreign = true, foreignAutoRefresh = true)
    private OrmSerialNumber serialNumber;

    @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = "quantity", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal quantity = OrmDecimal.ZERO;

    @DatabaseField(columnName = "checked_quantity", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal checkedQuantity = OrmDecimal.ZERO;

    @DatabaseField(columnName = "price", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = "auto_discount_percent", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal autoDiscountPercent = OrmDecimal.ZERO;

    @DatabaseField(columnName = "manual_discount_percent", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal manualDiscountPercent = OrmDecimal.ZERO;

    @DatabaseField(columnName = "vat_rate")
    private OrmVatRate vatRate;

    @DatabaseField(columnName = "amount", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = "vat_amount", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber vatAmount = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = "amount_with_vat", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber amountWithVat = OrmCurrencyNumber.ZERO;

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

    public OrmSerialNumber getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(OrmSerialNumber serialNumber) {
        Object old = this.serialNumber;
        this.serialNumber = serialNumber;
        notifyFieldChanged("serial_number", old, serialNumber, false);
    }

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

    public OrmDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(OrmDecimal quantity) {
        Object old = this.quantity;
        this.quantity = quantity;
        notifyFieldChanged("quantity", old, quantity, false);
    }

    public OrmDecimal getCheckedQuantity() {
        return checkedQuantity;
    }

    public void setCheckedQuantity(OrmDecimal checkedQuantity) {
        Object old = this.checkedQuantity;
        this.checkedQuantity = checkedQuantity;
        notifyFieldChanged("checked_quantity", old, checkedQuantity, false);
    }

    public OrmCurrencyNumber getPrice() {
        return price;
    }

    public void setPrice(OrmCurrencyNumber price) {
        Object old = this.price;
        this.price = price;
        notifyFieldChanged("price", old, price, false);
    }

    public OrmVatRate getVatRate() {
        return vatRate;
    }

    public void setVatRate(OrmVatRate vatRate) {
        Object old = this.vatRate;
        this.vatRate = vatRate;
        notifyFieldChanged("vat_rate", old, vatRate, false);
    }

    public void setAmount(OrmCurrencyNumber amount) {
        Object old = this.amount;
        this.amount = amount;
        notifyFieldChanged("amount", old, amount, false);
    }

    public void setVatAmount(OrmCurrencyNumber vatAmount) {
        Object old = this.vatAmount;
        this.vatAmount = vatAmount;
        notifyFieldChanged("vat_amount", old, vatAmount, false);
    }

    public void setAmountWithVat(OrmCurrencyNumber amountWithVat) {
        Object old = this.amountWithVat;
        this.amountWithVat = amountWithVat;
        notifyFieldChanged("amount_with_vat", old, amountWithVat, false);
    }

    /** Checked once the checked quantity reaches the quantity. */
    public boolean isChecked() {
        return checkedQuantity.compareTo(quantity) >= 0;
    }

    /** The line the package barcode item is bound to (its binding key is the line's id), or null. */
    public static ProductItem findProductItem(List<ProductItem> list, PackageBarcodeItem packageBarcodeItem) {
        return Iterables.find(list, item -> Objects.equals(item.getId(), packageBarcodeItem.getBindingKey()), null);
    }

    /** The first line with this product, feature and unit (a null feature or unit: any), or null. */
    public static ProductItem findProductItem(List<ProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit) {
        return Iterables.find(list, item -> Objects.equals(item.product, product) && (feature == null || Objects.equals(item.feature, feature))
                && (unit == null || Objects.equals(item.unit, unit)), null);
    }

    /** The first line with this product, feature, unit and serial number, or null. */
    public static ProductItem findProductItem(List<ProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
        return Iterables.find(list, item -> Objects.equals(item.product, product) && Objects.equals(item.feature, feature) && Objects.equals(item.unit, unit)
                && Objects.equals(item.serialNumber, serialNumber), null);
    }

    /** Every line with this product, feature, unit, series and serial number, in list order. */
    public static OrmCollection<ProductItem> findProductItemList(List<ProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmProductSeries series, OrmSerialNumber serialNumber) {
        return new OrmCollection<>(Collections2.filter(list, item -> Objects.equals(item.product, product) && Objects.equals(item.feature, feature)
                && Objects.equals(item.unit, unit) && Objects.equals(item.series, series) && Objects.equals(item.serialNumber, serialNumber)));
    }

    /** Sets amount (price x quantity less discount), VAT and amount with VAT; with includeVat the VAT is inside the amount. */
    public static void updateProductItemAmount(ProductItem item, boolean includeVat) {
        OrmCurrencyNumber amount = money(item.price.multiply(item.quantity).subtract(fetchDiscount(item)));
        BigDecimal rate = item.vatRate != null ? item.vatRate.getPercent() : BigDecimal.ZERO;
        BigDecimal hundred = BigDecimal.valueOf(100);
        OrmCurrencyNumber vatAmount = money(amount.multiply(rate).divide(includeVat ? hundred.add(rate) : hundred, 10, RoundingMode.HALF_UP));
        item.setAmount(amount);
        item.setVatAmount(vatAmount);
        item.setAmountWithVat(includeVat ? amount : amount.add(vatAmount));
    }

    /** Discount = price x quantity x (auto + manual discount percent, as fractions). */
    public static OrmCurrencyNumber fetchDiscount(ProductItem item) {
        return money(item.price.multiply(item.quantity).multiply(item.autoDiscountPercent.add(item.manualDiscountPercent)));
    }

    /** Money is kept to 2 places, rounded half up. */
    private static OrmCurrencyNumber money(BigDecimal value) {
        return new OrmCurrencyNumber(value.setScale(2, RoundingMode.HALF_UP));
    }
}
