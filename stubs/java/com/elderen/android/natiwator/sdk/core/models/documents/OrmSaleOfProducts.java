// Stand-in for the maker's SDK: the sale-of-products document (goods sold to a customer).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.SaleOfProductsDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sale_of_products", daoClass = SaleOfProductsDao.class)
public class OrmSaleOfProducts extends OrmPartnerDocument {

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmProductItem> productItemList;

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList;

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
    public static class OrmProductItem extends OrmDiscountLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmSaleOfProducts owner;

        @DatabaseField(columnName = "line_number")
        private int lineNumber;

        @DatabaseField(columnName = "reserve", persisterClass = OrmDecimalPersister.class)
        private OrmDecimal reserve = OrmDecimal.ZERO;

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

        public OrmDecimal getReserve() {
            return reserve;
        }

        public void setReserve(OrmDecimal reserve) {
            Object old = this.reserve;
            this.reserve = reserve;
            notifyFieldChanged("reserve", old, reserve, false);
        }
    }

    @DatabaseTable(tableName = "sale_of_products_package_barcode_item")
    public static class OrmPackageBarcodeItem extends OrmPackageBarcodeLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmSaleOfProducts owner;

        public void setOwner(OrmSaleOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }
    }
}
