// Stand-in for the maker's SDK: the register of product stock per warehouse.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.util.UUID;

@DatabaseTable(tableName = "product_in_stock", daoClass = ProductInStockDao.class)
public class OrmProductInStock extends OrmModel {

    /** When the document that made the row was posted. */
    @DatabaseField(columnName = "period", dataType = DataType.DATE_TIME)
    private DateTime period;

    /** Simple class name and id of the posted document that made the row. */
    @DatabaseField(columnName = "recorder_type")
    private String recorderType;

    @DatabaseField(columnName = "recorder_id")
    private UUID recorderId;

    @DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;

    @DatabaseField(columnName = "feature", foreign = true, foreignAutoRefresh = true)
    private OrmProductFeature feature;

    @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = "in_stock", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal inStock = OrmDecimal.ZERO;

    @DatabaseField(columnName = "in_reserve", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal inReserve = OrmDecimal.ZERO;

    public OrmProduct getProduct() {
        return product;
    }

    public OrmProductFeature getFeature() {
        return feature;
    }

    public OrmDecimal getInStock() {
        return inStock;
    }

    public void setProduct(OrmProduct product) {
        Object old = this.product;
        this.product = product;
        notifyFieldChanged("product", old, product, false);
    }

    public void setFeature(OrmProductFeature feature) {
        Object old = this.feature;
        this.feature = feature;
        notifyFieldChanged("feature", old, feature, false);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        Object old = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged("warehouse", old, warehouse, false);
    }

    public void setInStock(OrmDecimal inStock) {
        Object old = this.inStock;
        this.inStock = inStock;
        notifyFieldChanged("in_stock", old, inStock, false);
    }

    public OrmDecimal getInReserve() {
        return inReserve;
    }

    public void setInReserve(OrmDecimal inReserve) {
        Object old = this.inReserve;
        this.inReserve = inReserve;
        notifyFieldChanged("in_reserve", old, inReserve, false);
    }

    /** The row belongs to the posted document and takes the moment of its posting. */
    public void setRecorder(OrmDocument document) {
        this.recorderType = document.getClass().getSimpleName();
        this.recorderId = document.getId();
        this.period = document.getPostedAt();
    }
}
