// Stand-in for the maker's SDK: the movement-of-products document (goods moved between two warehouses).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.MovementOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "movement_of_products", daoClass = MovementOfProductsDao.class)
public class OrmMovementOfProducts extends OrmDocument {

    @DatabaseField(columnName = "organization", foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = "warehouse_sender", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouseSender;

    @DatabaseField(columnName = "warehouse_recipient", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouseRecipient;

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

    public OrmWarehouse getWarehouseSender() {
        return warehouseSender;
    }

    public void setWarehouseSender(OrmWarehouse warehouseSender) {
        Object old = this.warehouseSender;
        this.warehouseSender = warehouseSender;
        notifyFieldChanged("warehouse_sender", old, warehouseSender, false);
    }

    public OrmWarehouse getWarehouseRecipient() {
        return warehouseRecipient;
    }

    public void setWarehouseRecipient(OrmWarehouse warehouseRecipient) {
        Object old = this.warehouseRecipient;
        this.warehouseRecipient = warehouseRecipient;
        notifyFieldChanged("warehouse_recipient", old, warehouseRecipient, false);
    }

    public OrmCollection<OrmProductItem> getProductItemList() {
        if (productItemList == null) productItemList = new OrmCollection<>();
        return productItemList;
    }

    @DatabaseTable(tableName = "movement_of_products_product_item")
    public static class OrmProductItem extends OrmStockLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmMovementOfProducts owner;

        public void setOwner(OrmMovementOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }
    }
}
