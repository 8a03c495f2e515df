// Stand-in for the maker's SDK: the register of the slots where products lie.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductWarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import org.joda.time.DateTime;

@DatabaseTable(tableName = "product_warehouse_slot", daoClass = ProductWarehouseSlotDao.class)
public class OrmProductWarehouseSlot extends OrmModel {

    @DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;

    @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = "slot", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouseSlot slot;

    @DatabaseField(columnName = "period", dataType = DataType.DATE_TIME)
    private DateTime period;

    @DatabaseField(columnName = "primary_slot")
    private boolean primarySlot;

    public OrmProduct getProduct() {
        return product;
    }

    public void setProduct(OrmProduct product) {
        Object old = this.product;
        this.product = product;
        notifyFieldChanged("product", old, product, false);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        Object old = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged("warehouse", old, warehouse, false);
    }

    public OrmWarehouseSlot getSlot() {
        return slot;
    }

    public void setSlot(OrmWarehouseSlot slot) {
        Object old = this.slot;
        this.slot = slot;
        notifyFieldChanged("slot", old, slot, false);
    }

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        Object old = this.period;
        this.period = period;
        notifyFieldChanged("period", old, period, false);
    }

    public boolean isPrimarySlot() {
        return primarySlot;
    }

    public void setPrimarySlot(boolean primarySlot) {
        Object old = this.primarySlot;
        this.primarySlot = primarySlot;
        notifyFieldChanged("primary_slot", old, primarySlot, false);
    }
}
