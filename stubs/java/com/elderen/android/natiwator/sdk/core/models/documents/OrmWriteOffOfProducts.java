// Stand-in for the maker's SDK: the write-off-of-products document (shortage taken out of stock).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmCurrencyNumberPersister;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;

@DatabaseTable(tableName = "write_off_of_products", daoClass = WriteOffOfProductsDao.class)
public class OrmWriteOffOfProducts extends OrmDocument {

    @DatabaseField(columnName = "organization", foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = "currency", foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    @DatabaseField(columnName = "amount", persisterClass = OrmCurrencyNumberPersister.class)
    private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

    @DatabaseField(columnName = "recount_of_products", foreign = true, foreignAutoRefresh = true)
    private OrmRecountOfProducts recountOfProducts;

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmProductItem> productItemList;

    public OrmOrganization getOrganization() {
        return organization;
    }

    public void setOrganization(OrmOrganization organization) {
        Object old = this.organization;
        this.organization = organization;
        notifyFieldChanged("organization", old, organization, false);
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

    public OrmCurrencyNumber getAmount() {
        return amount;
    }

    public void setAmount(OrmCurrencyNumber amount) {
        Object old = this.amount;
        this.amount = amount;
        notifyFieldChanged("amount", old, amount, false);
    }

    public OrmRecountOfProducts getRecountOfProducts() {
        return recountOfProducts;
    }

    public void setRecountOfProducts(OrmRecountOfProducts recountOfProducts) {
        Object old = this.recountOfProducts;
        this.recountOfProducts = recountOfProducts;
        notifyFieldChanged("recount_of_products", old, recountOfProducts, false);
    }

    public OrmCollection<OrmProductItem> getProductItemList() {
        if (productItemList == null) productItemList = new OrmCollection<>();
        return productItemList;
    }

    @DatabaseTable(tableName = "write_off_of_products_product_item")
    public static class OrmProductItem extends OrmModel {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmWriteOffOfProducts owner;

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

        @DatabaseField(columnName = "quantity", persisterClass = OrmDecimalPersister.class)
        private OrmDecimal quantity = OrmDecimal.ZERO;

        @DatabaseField(columnName = "price", persisterClass = OrmCurrencyNumberPersister.class)
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = "amount", persisterClass = OrmCurrencyNumberPersister.class)
        private OrmCurrencyNumber amount = OrmCurrencyNumber.ZERO;

        public void setOwner(OrmWriteOffOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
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

        public OrmDecimal getQuantity() {
            return quantity;
        }

        public void setQuantity(OrmDecimal quantity) {
            Object old = this.quantity;
            this.quantity = quantity;
            notifyFieldChanged("quantity", old, quantity, false);
        }

        public OrmCurrencyNumber getPrice() {
            return price;
        }

        public void setPrice(OrmCurrencyNumber price) {
            Object old = this.price;
            this.price = price;
            notifyFieldChanged("price", old, price, false);
        }

        public OrmCurrencyNumber getAmount() {
            return amount;
        }

        public void setAmount(OrmCurrencyNumber amount) {
            Object old = this.amount;
            this.amount = amount;
            notifyFieldChanged("amount", old, amount, false);
        }

        /** The first line with this product, feature, unit and serial number, or null. */
        public static OrmProductItem findProductItem(List<OrmProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
            return Iterables.find(list, item -> Objects.equals(item.product, product) && Objects.equals(item.feature, feature)
                    && Objects.equals(item.unit, unit) && Objects.equals(item.serialNumber, serialNumber), null);
        }

        /** Amount = price x quantity. */
        public static void updateProductItemAmount(OrmProductItem item) {
            item.setAmount(money(item.price.multiply(item.quantity)));
        }

        public static OrmCurrencyNumber fetchAmount(List<OrmProductItem> list) {
            OrmCurrencyNumber sum = OrmCurrencyNumber.ZERO;
            for (OrmProductItem item : list) sum = sum.add(item.amount);
            return sum;
        }

        /** Money is kept to 2 places, rounded half up. */
        private static OrmCurrencyNumber money(BigDecimal value) {
            return new OrmCurrencyNumber(value.setScale(2, RoundingMode.HALF_UP));
        }
    }
}
