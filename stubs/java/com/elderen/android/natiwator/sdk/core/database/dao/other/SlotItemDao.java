// Stand-in for the maker's SDK: the DAO of SlotItem.
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SlotItemDao extends ModelDao<SlotItem> {

    public SlotItemDao(Class<SlotItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public SlotItemDao(ConnectionSource connectionSource, Class<SlotItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** An item of quantity 1 for each binding's slot. */
    public static OrmCollection<SlotItem> fromProductWarehouseSlotList(List<OrmProductWarehouseSlot> list) {
        OrmCollection<SlotItem> result = new OrmCollection<>();
        for (OrmProductWarehouseSlot binding : list) {
            SlotItem item = new SlotItem();
            item.setId(UUID.randomUUID());
            item.setSlot(binding.getSlot());
            item.setQuantity(OrmDecimal.ONE);
            result.add(item);
        }
        return result;
    }

    /** A binding to each item's slot in the slot's warehouse (its product is set by the caller). */
    public static List<OrmProductWarehouseSlot> toProductWarehouseSlotList(List<SlotItem> list) throws SQLException {
        List<OrmProductWarehouseSlot> result = new ArrayList<>();
        for (SlotItem item : list) {
            OrmProductWarehouseSlot binding = new OrmProductWarehouseSlot();
            binding.setSlot(item.getSlot());
            binding.setWarehouse(item.getSlot() != null ? (OrmWarehouse) item.getSlot().getOwner() : null);
            result.add(binding);
        }
        return result;
    }
}
