// Stand-in for the maker's SDK: the sale-of-products document (goods sold to a customer).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.sdk.core.models.core.OrmDocument;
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@DatabaseTable(tableName = "sale_of_products", daoClass = SaleOfProductsDao.class)
public class OrmSaleOfProducts extends OrmDocument {

    @DatabaseField(columnName = "organization", foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = "currency", foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    @DatabaseField(columnName = "partner", foreign = true, foreignAutoRefresh = true)
    private OrmPartner partner;

    @DatabaseField(columnName = "contract", foreign = true, foreignAutoRefresh = true)
    private OrmPartnerContract contract;

    @DatabaseField(columnName = "amount_include_vat")
    private boolean amountIncludeVat;

    @DatabaseField(columnName = "amount", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmProductItem> productItemList;

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList;

    public OrmOrganization getOrganization() {
        return organization;
    }

    /** The document takes the organization's way of counting VAT (inside the amounts or on top). */
    public void setOrganization(OrmOrganization organization) {
        Object old = this.organization;
        this.organization = organization;
        notifyFieldChanged("organization", old, organization, false);
        if (organization != null) setAmountIncludeVat(organization.isAmountIncludeVat());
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

    public OrmCurrency getCurrency() {
        return currency;
    }

    public void setCurrency(OrmCurrency currency) {
        Object old = this.currency;
        this.currency = currency;
        notifyFieldChanged("currency", old, currency, false);
    }

    public OrmPartner getPartner() {
        return partner;
    }

    public void setPartner(OrmPartner partner) {
        Object old = this.partner;
        this.partner = partner;
        notifyFieldChanged("partner", old, partner, false);
    }

    public OrmPartnerContract getContract() {
        return contract;
    }

    public void setContract(OrmPartnerContract contract) {
        Object old = this.contract;
        this.contract = contract;
        notifyFieldChanged("contract", old, contract, false);
    }

    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }

    public void setAmountIncludeVat(boolean amountIncludeVat) {
        Object old = this.amountIncludeVat;
        this.amountIncludeVat = amountIncludeVat;
        notifyFieldChanged("amount_include_vat", old, amountIncludeVat, false);
    }

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        Object old = this.amount;
        this.amount = amount;
        notifyFieldChanged("amount", old, amount, false);
    }

    public OrmCollection<OrmProductItem> getProductItemList() {
        if (productItemList == null) productItemList = new OrmCollection<>();
        return productItemList;
    }

    public OrmCollection<OrmPackageBarcodeItem> getPackageBarcodeItemList() {
        if (packageBarcodeItemList == null) packageBarcodeItemList = new OrmCollection<>();
        return packageBarcodeItemList;
    }

    public void setPackageBarcodeItemList(OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList) {
        Object old = this.packageBarcodeItemList;
        this.packageBarcodeItemList = packageBarcodeItemList;
        notifyFieldChanged("package_barcode_item_list", old, packageBarcodeItemList, false);
    }

    @DatabaseTable(tableName = "sale_of_products_product_item")
    public static class OrmProductItem extends OrmModel {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmSaleOfProducts owner;

        @DatabaseField(columnName = "line_number")
        private int lineNumber;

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

        @DatabaseField(columnName = "reserve", persisterClass = OrmDecimalPersister.class)
        private OrmDecimal reserve = OrmDecimal.ZERO;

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

        public void setOwner(OrmSaleOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public void setLineNumber(int lineNumber) {
            Object old = this.lineNumber;
            this.lineNumber = lineNumber;
            notifyFieldChanged("line_number", old, lineNumber, false);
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

        public OrmDecimal getReserve() {
            return reserve;
        }

        public void setReserve(OrmDecimal reserve) {
            Object old = this.reserve;
            this.reserve = reserve;
            notifyFieldChanged("reserve", old, reserve, false);
        }

        public OrmCurrencyNumber getPrice() {
            return price;
        }

        public void setPrice(OrmCurrencyNumber price) {
            Object old = this.price;
            this.price = price;
            notifyFieldChanged("price", old, price, false);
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

        public OrmVatRate getVatRate() {
            return vatRate;
        }

        public void setVatRate(OrmVatRate vatRate) {
            Object old = this.vatRate;
            this.vatRate = vatRate;
            notifyFieldChanged("vat_rate", old, vatRate, false);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(OrmCurrencyNumber amount) {
            Object old = this.amount;
            this.amount = amount;
            notifyFieldChanged("amount", old, amount, false);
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

        /** "Tea" or "Tea, green": the line's product and feature. */
        @Override
        public String toString() {
            return (product != null ? product.toString() : "") + (feature != null ? ", " + feature : "");
        }

        /** The first line with this product, feature, unit and serial number, or null. */
        public static OrmProductItem findProductItem(List<OrmProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
            return Iterables.getFirst(findProductItemList(list, product, feature, unit, serialNumber), null);
        }

        /** Every line with this product, feature, unit and serial number, in list order. */
        public static OrmCollection<OrmProductItem> findProductItemList(List<OrmProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
            return new OrmCollection<>(Collections2.filter(list, item -> Objects.equals(item.product, product) && Objects.equals(item.feature, feature)
                    && Objects.equals(item.unit, unit) && Objects.equals(item.serialNumber, serialNumber)));
        }

        /** Sets amount, VAT and amount with VAT; with includeVat the VAT is inside the amount, otherwise on top of it. */
        public static void updateProductItemAmount(OrmProductItem item, boolean includeVat) {
            item.setAmount(OrmReceiptOfProducts.OrmProductItem.money(item.price.multiply(item.quantity).subtract(discount(item))));
            item.setVatAmount(OrmReceiptOfProducts.OrmProductItem.vatAmount(item.amount, item.vatRate, includeVat));
            item.setAmountWithVat(fetchAmountWithVat(item, includeVat));
        }

        /** Sum of the line amounts. */
        public static OrmCurrencyNumber fetchAmount(List<OrmProductItem> list, boolean includeVat) {
            OrmCurrencyNumber sum = OrmCurrencyNumber.ZERO;
            for (OrmProductItem item : list) sum = sum.add(item.amount.add(discount(item)));
            return sum;
        }

        public static OrmCurrencyNumber fetchAmountWithVat(OrmProductItem item, boolean includeVat) {
            return includeVat ? item.amount : item.amount.add(OrmReceiptOfProducts.OrmProductItem.vatAmount(item.amount, item.vatRate, false));
        }

        public static OrmCurrencyNumber fetchAmountWithVat(List<OrmProductItem> list, boolean includeVat) {
            OrmCurrencyNumber sum = OrmCurrencyNumber.ZERO;
            for (OrmProductItem item : list) sum = sum.add(fetchAmountWithVat(item, includeVat));
            return sum;
        }

        public static OrmCurrencyNumber fetchVatAmount(List<OrmProductItem> list, boolean includeVat) {
            OrmCurrencyNumber sum = OrmCurrencyNumber.ZERO;
            for (OrmProductItem item : list) sum = sum.add(OrmReceiptOfProducts.OrmProductItem.vatAmount(item.amount, item.vatRate, includeVat));
            return sum;
        }

        /** VAT summed per rate, in the order the rates first appear. */
        public static Map<OrmVatRate, OrmCurrencyNumber> fetchVatAmountByRate(List<OrmProductItem> list, boolean includeVat) {
            Map<OrmVatRate, OrmCurrencyNumber> result = new LinkedHashMap<>();
            for (OrmProductItem item : list) {
                if (item.vatRate != null) result.merge(item.vatRate, OrmReceiptOfProducts.OrmProductItem.vatAmount(item.amount, item.vatRate, includeVat), OrmCurrencyNumber::add);
            }
            return result;
        }

        public static OrmCurrencyNumber fetchDiscount(List<OrmProductItem> list, boolean includeVat) {
            OrmCurrencyNumber sum = OrmCurrencyNumber.ZERO;
            for (OrmProductItem item : list) sum = sum.add(discount(item));
            return sum;
        }

        /** Price less the auto and manual discount percents (fractions of the price). */
        public static OrmCurrencyNumber fetchPriceWithDiscount(OrmProductItem item, boolean includeVat) {
            return OrmReceiptOfProducts.OrmProductItem.money(item.price.multiply(OrmDecimal.ONE.subtract(item.autoDiscountPercent).subtract(item.manualDiscountPercent)));
        }

        /** Discount = price x quantity x (auto + manual discount percent). */
        private static OrmCurrencyNumber discount(OrmProductItem item) {
            return OrmReceiptOfProducts.OrmProductItem.money(item.price.multiply(item.quantity).multiply(item.autoDiscountPercent.add(item.manualDiscountPercent)));
        }
    }

    @DatabaseTable(tableName = "sale_of_products_package_barcode_item")
    public static class OrmPackageBarcodeItem extends OrmModel {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmSaleOfProducts owner;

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

        public void setOwner(OrmSaleOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }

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

        /** Binds the line to this item (the key is the line's id). */
        public void setBindingKey(OrmProductItem productItem) {
            setBindingKey(productItem != null ? productItem.getId() : null);
        }

        /** Binds every item whose key names no line to the first line with its product, feature and unit that still has room. */
        public static void buildBindingKeys(List<OrmPackageBarcodeItem> list, List<OrmProductItem> productItemList) {
            for (OrmPackageBarcodeItem item : list) {
                if (Iterables.any(productItemList, line -> Objects.equals(line.getId(), item.bindingKey))) continue;
                item.setBindingKey(Iterables.find(productItemList, line -> Objects.equals(line.getProduct(), item.product) && Objects.equals(line.getFeature(), item.feature)
                        && Objects.equals(line.getUnit(), item.unit) && !isAllPackageBarcodeItemListed(list, line), null));
            }
        }

        /** The item holding this marking code (same GTIN and serial), or null. */
        public static OrmPackageBarcodeItem findPackageBarcodeItem(List<OrmPackageBarcodeItem> list, MarkingCode markingCode) {
            return Iterables.find(list, item -> Objects.equals(item.gtin, markingCode.getGtin()) && Objects.equals(item.serial, markingCode.getSerial()), null);
        }

        /** The items bound to the line. */
        private static OrmCollection<OrmPackageBarcodeItem> findPackageBarcodeItemList(List<OrmPackageBarcodeItem> list, OrmProductItem productItem) {
            return new OrmCollection<>(Collections2.filter(list, item -> Objects.equals(item.bindingKey, productItem.getId())));
        }

        /** Whether the line holds as many items as its quantity. */
        public static boolean isAllPackageBarcodeItemListed(List<OrmPackageBarcodeItem> list, OrmProductItem productItem) {
            return OrmDecimal.valueOf(findPackageBarcodeItemList(list, productItem).size()).compareTo(productItem.getQuantity()) >= 0;
        }

        /** Removes the items bound to the line. */
        public static void removePackageBarcodeItemList(List<OrmPackageBarcodeItem> list, OrmProductItem productItem) {
            list.removeAll(findPackageBarcodeItemList(list, productItem));
        }
    }
}
