// Stand-in for the maker's SDK: the refund-of-products document (goods returned by a customer).
package com.elderen.android.natiwator.sdk.core.models.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.RefundOfProductsProductItemDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.sql.SQLException;
import java.util.UUID;

@DatabaseTable(tableName = "refund_of_products", daoClass = RefundOfProductsDao.class)
public class OrmRefundOfProducts extends OrmPartnerDocument {

    @DatabaseField(columnName = "refund_reason")
    private String refundReason;

    @DatabaseField(columnName = "document_base_type")
    private String documentBaseType;

    @DatabaseField(columnName = "document_base_id")
    private UUID documentBaseId;

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmProductItem> productItemList;

    /** Lines, loaded and stored by the document DAO. */
    private transient OrmCollection<OrmPackageBarcodeItem> packageBarcodeItemList;

    public String getRefundReason() {
        return refundReason;
    }

    public void setRefundReason(String refundReason) {
        Object old = this.refundReason;
        this.refundReason = refundReason;
        notifyFieldChanged("refund_reason", old, refundReason, false);
    }

    public String getDocumentBaseType() {
        return documentBaseType;
    }

    public void setDocumentBaseType(String documentBaseType) {
        Object old = this.documentBaseType;
        this.documentBaseType = documentBaseType;
        notifyFieldChanged("document_base_type", old, documentBaseType, false);
    }

    public UUID getDocumentBaseId() {
        return documentBaseId;
    }

    public void setDocumentBaseId(UUID documentBaseId) {
        Object old = this.documentBaseId;
        this.documentBaseId = documentBaseId;
        notifyFieldChanged("document_base_id", old, documentBaseId, false);
    }

    /** The base document, by its class's simple name and id. */
    public OrmDocument getDocumentBase() throws SQLException {
        if (documentBaseType == null || documentBaseId == null) return null;
        ProjectHelper helper = ProjectHelper.instance();
        return (OrmDocument) helper.getDao(helper.parseModelName(documentBaseType)).queryForId(documentBaseId);
    }

    public void setDocumentBase(OrmDocument documentBase) {
        setDocumentBaseType(documentBase != null ? documentBase.getClass().getSimpleName() : null);
        setDocumentBaseId(documentBase != null ? documentBase.getId() : null);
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

    @DatabaseTable(tableName = "refund_of_products_product_item", daoClass = RefundOfProductsProductItemDao.class)
    public static class OrmProductItem extends OrmVatLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmRefundOfProducts owner;

        @DatabaseField(columnName = "line_number")
        private int lineNumber;

        public void setOwner(OrmRefundOfProducts owner) {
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
    }

    @DatabaseTable(tableName = "refund_of_products_package_barcode_item")
    public static class OrmPackageBarcodeItem extends OrmPackageBarcodeLine {

        @DatabaseField(columnName = "owner_id", foreign = true)
        private OrmRefundOfProducts owner;

        public void setOwner(OrmRefundOfProducts owner) {
            Object old = this.owner;
            this.owner = owner;
            notifyFieldChanged("owner_id", old, owner, false);
        }
    }
}
