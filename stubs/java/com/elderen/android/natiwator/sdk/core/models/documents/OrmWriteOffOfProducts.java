// Stand-in for the maker's SDK: the write-off-of-products document (shortage taken out of stock).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.WriteOffOfProductsDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "write_off_of_products", daoClass = WriteOffOfProductsDao.class)
public class OrmWriteOffOfProducts extends OrmPricedDocument {

    @DatabaseField(columnName = "recount_of_products", foreign = true, foreignAutoRefresh = true)
    private OrmRecountOfProducts recountOfProducts;

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmProductItem> productItemList;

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
    public static class OrmProductItem extends OrmAmountLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmWriteOffOfProducts owner;

        public void setOwner(OrmWriteOffOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }
    }
}
