// Stand-in for the maker's SDK: the receipt-of-products document (goods received from a partner).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.ReceiptOfProductsDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import org.joda.time.DateTime;

@DatabaseTable(tableName = "receipt_of_products", daoClass = ReceiptOfProductsDao.class)
public class OrmReceiptOfProducts extends OrmPartnerDocument {

    @DatabaseField(columnName = "income_doc_number")
    private String incomeDocNumber;

    @DatabaseField(columnName = "income_doc_date", dataType = DataType.DATE_TIME)
    private DateTime incomeDocDate;

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmProductItem> productItemList;

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList;

    public String getIncomeDocNumber() {
        return incomeDocNumber;
    }

    public void setIncomeDocNumber(String incomeDocNumber) {
        Object old = this.incomeDocNumber;
        this.incomeDocNumber = incomeDocNumber;
        notifyFieldChanged("income_doc_number", old, incomeDocNumber, false);
    }

    public DateTime getIncomeDocDate() {
        return incomeDocDate;
    }

    public void setIncomeDocDate(DateTime incomeDocDate) {
        Object old = this.incomeDocDate;
        this.incomeDocDate = incomeDocDate;
        notifyFieldChanged("income_doc_date", old, incomeDocDate, false);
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

    @DatabaseTable(tableName = "receipt_of_products_product_item")
    public static class OrmProductItem extends OrmVatLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmReceiptOfProducts owner;

        @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
        private OrmWarehouse warehouse;

        @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
        private OrmPriceType priceType;

        public void setOwner(OrmReceiptOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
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
    }

    @DatabaseTable(tableName = "receipt_of_products_package_barcode_item")
    public static class OrmPackageBarcodeItem extends OrmPackageBarcodeLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmReceiptOfProducts owner;

        public void setOwner(OrmReceiptOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }
    }
}
