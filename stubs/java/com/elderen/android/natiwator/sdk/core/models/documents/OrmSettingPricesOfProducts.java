// Stand-in for the maker's SDK: the setting-prices-of-products document (new prices per price type from its period on).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.SettingPricesOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmCurrencyNumberPersister;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.Objects;

@DatabaseTable(tableName = "setting_prices_of_products", daoClass = SettingPricesOfProductsDao.class)
public class OrmSettingPricesOfProducts extends OrmDocument {

    @DatabaseField(columnName = "organization", foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmPriceTypeItem> priceTypeItemList;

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

    public OrmCollection<OrmPriceTypeItem> getPriceTypeItemList() {
        if (priceTypeItemList == null) priceTypeItemList = new OrmCollection<>();
        return priceTypeItemList;
    }

    public OrmCollection<OrmProductItem> getProductItemList() {
        if (productItemList == null) productItemList = new OrmCollection<>();
        return productItemList;
    }

    public void setProductItemList(OrmCollection<OrmProductItem> productItemList) {
        Object old = this.productItemList;
        this.productItemList = productItemList;
        notifyFieldChanged("product_item_list", old, productItemList, false);
    }

    @DatabaseTable(tableName = "setting_prices_of_products_price_type_item")
    public static class OrmPriceTypeItem extends OrmModel {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmSettingPricesOfProducts owner;

        @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
        private OrmPriceType priceType;

        public void setOwner(OrmSettingPricesOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }

        public OrmPriceType getPriceType() {
            return priceType;
        }

        public void setPriceType(OrmPriceType priceType) {
            Object old = this.priceType;
            this.priceType = priceType;
            notifyFieldChanged("price_type", old, priceType, false);
        }

        /** The item for this price type, or null. */
        public static OrmPriceTypeItem findPriceTypeItem(List<OrmPriceTypeItem> list, OrmPriceType priceType) {
            return Iterables.find(list, item -> Objects.equals(item.priceType, priceType), null);
        }
    }

    @DatabaseTable(tableName = "setting_prices_of_products_product_item")
    public static class OrmProductItem extends OrmProductLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmSettingPricesOfProducts owner;

        @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
        private OrmPriceType priceType;

        @DatabaseField(columnName = "price", persisterClass = OrmCurrencyNumberPersister.class)
        private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

        @DatabaseField(columnName = "price_changed_manually")
        private boolean priceChangedManually;

        public void setOwner(OrmSettingPricesOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }

        public OrmPriceType getPriceType() {
            return priceType;
        }

        public void setPriceType(OrmPriceType priceType) {
            Object old = this.priceType;
            this.priceType = priceType;
            notifyFieldChanged("price_type", old, priceType, false);
        }

        public OrmCurrencyNumber getPrice() {
            return price;
        }

        public void setPrice(OrmCurrencyNumber price) {
            Object old = this.price;
            this.price = price;
            notifyFieldChanged("price", old, price, false);
        }

        /** "Tea, Retail": the line's product, feature and price type, those that are set. */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(getProduct() != null ? getProduct().toString() : "");
            for (Object part : new Object[]{getFeature(), priceType}) {
                if (part != null) builder.append(builder.length() > 0 ? ", " : "").append(part);
            }
            return builder.toString();
        }

        public boolean isPriceChangedManually() {
            return priceChangedManually;
        }

        public void setPriceChangedManually(boolean priceChangedManually) {
            Object old = this.priceChangedManually;
            this.priceChangedManually = priceChangedManually;
            notifyFieldChanged("price_changed_manually", old, priceChangedManually, false);
        }
    }
}
