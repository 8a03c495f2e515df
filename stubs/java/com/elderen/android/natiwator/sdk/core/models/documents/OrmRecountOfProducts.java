// Stand-in for the maker's SDK: the recount-of-products document (counted against accounted stock in a warehouse).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.RecountOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.Objects;

@DatabaseTable(tableName = "recount_of_products", daoClass = RecountOfProductsDao.class)
public class OrmRecountOfProducts extends OrmDocument {

    @DatabaseField(columnName = "organization", foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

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

    public OrmCollection<OrmProductItem> getProductItemList() {
        if (productItemList == null) productItemList = new OrmCollection<>();
        return productItemList;
    }

    @DatabaseTable(tableName = "recount_of_products_product_item")
    public static class OrmProductItem extends OrmModel {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmRecountOfProducts owner;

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

        @DatabaseField(columnName = "quantity_accounting", persisterClass = OrmDecimalPersister.class)
        private OrmDecimal quantityAccounting = OrmDecimal.ZERO;

        public void setOwner(OrmRecountOfProducts owner) {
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

        public OrmDecimal getQuantityAccounting() {
            return quantityAccounting;
        }

        public void setQuantityAccounting(OrmDecimal quantityAccounting) {
            Object old = this.quantityAccounting;
            this.quantityAccounting = quantityAccounting;
            notifyFieldChanged("quantity_accounting", old, quantityAccounting, false);
        }

        /** The line reads as its product (and feature). */
        @Override
        public String toString() {
            return (product != null ? product.toString() : "") + (feature != null ? ", " + feature : "");
        }

        /** The first line with this product, feature, unit and serial number, or null. */
        public static OrmProductItem findProductItem(List<OrmProductItem> list, OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmSerialNumber serialNumber) {
            return Iterables.find(list, item -> Objects.equals(item.product, product) && Objects.equals(item.feature, feature)
                    && Objects.equals(item.unit, unit) && Objects.equals(item.serialNumber, serialNumber), null);
        }
    }
}
