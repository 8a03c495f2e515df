// Stand-in for the maker's SDK: the posting-of-products document (surplus taken into stock).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.PostingOfProductsDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "posting_of_products", daoClass = PostingOfProductsDao.class)
public class OrmPostingOfProducts extends OrmPricedDocument {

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

    @DatabaseTable(tableName = "posting_of_products_product_item")
    public static class OrmProductItem extends OrmAmountLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmPostingOfProducts owner;

        public void setOwner(OrmPostingOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }
    }
}
