// Stand-in for the maker's SDK: the recount-of-products document (counted against accounted stock in a warehouse).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.RecountOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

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
    public static class OrmProductItem extends OrmStockLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmRecountOfProducts owner;

        @DatabaseField(columnName = "quantity_accounting", persisterClass = OrmDecimalPersister.class)
        private OrmDecimal quantityAccounting = OrmDecimal.ZERO;

        public void setOwner(OrmRecountOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }

        public OrmDecimal getQuantityAccounting() {
            return quantityAccounting;
        }

        public void setQuantityAccounting(OrmDecimal quantityAccounting) {
            Object old = this.quantityAccounting;
            this.quantityAccounting = quantityAccounting;
            notifyFieldChanged("quantity_accounting", old, quantityAccounting, false);
        }
    }
}
