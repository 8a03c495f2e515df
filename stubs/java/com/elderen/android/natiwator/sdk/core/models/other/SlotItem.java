// Stand-in for the maker's SDK: a chosen warehouse slot with a quantity.
package com.elderen.android.natiwator.sdk.core.models.other;

import com.elderen.android.natiwator.sdk.core.database.dao.other.SlotItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.google.common.collect.Iterables;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;
import java.util.Objects;

@DatabaseTable(tableName = "slot_item", daoClass = SlotItemDao.class)
public class SlotItem extends OrmModel {

    @DatabaseField(columnName = "slot", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouseSlot slot;

    @DatabaseField(columnName = "quantity", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal quantity = OrmDecimal.ZERO;

    public OrmWarehouseSlot getSlot() {
        return slot;
    }

    public void setSlot(OrmWarehouseSlot slot) {
        Object old = this.slot;
        this.slot = slot;
        notifyFieldChanged("slot", old, slot, false);
    }

    public OrmDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(OrmDecimal quantity) {
        Object old = this.quantity;
        this.quantity = quantity;
        notifyFieldChanged("quantity", old, quantity, false);
    }

    /** The slot. */
    @Override
    public String toString() {
        return slot != null ? slot.toString() : "";
    }

    /** The item of this slot, or null. */
    public static SlotItem findSlotItem(List<SlotItem> list, OrmWarehouseSlot slot) {
        return Iterables.find(list, item -> Objects.equals(item.slot, slot), null);
    }
}
