// Stand-in for the maker's SDK: the DAO of OrmProductWarehouseSlot.
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ProductWarehouseSlotDao extends ModelDao<OrmProductWarehouseSlot> {

    public ProductWarehouseSlotDao(Class<OrmProductWarehouseSlot> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductWarehouseSlotDao(ConnectionSource connectionSource, Class<OrmProductWarehouseSlot> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The slots of the lines' products in the warehouse, primary slots first, then by period. */
    public OrmCollection<OrmProductWarehouseSlot> fetchProductItemListSlots(OrmWarehouse warehouse, List<?> productItemList) throws SQLException {
        Set<UUID> products = new LinkedHashSet<>();
        for (Object item : productItemList) {
            OrmProduct product = ((ProductItem) item).getProduct();
            if (product != null) products.add(product.getId());
        }
        if (products.isEmpty()) return new OrmCollection<>();
        QueryBuilder<OrmProductWarehouseSlot, UUID> builder = queryBuilder();
        Where<OrmProductWarehouseSlot, UUID> where = builder.where().in("product", products.toArray());
        if (warehouse != null) where.and().eq("warehouse", new SelectArg(warehouse.getId()));
        return new OrmCollection<>(builder.orderBy("primary_slot", false).orderBy("period", true).query());
    }

    /** The product's bindings to the slots of the items. */
    public OrmCollection<OrmProductWarehouseSlot> fetchSlotItemListSlots(OrmProduct product, List<SlotItem> slotItemList) throws SQLException {
        Set<UUID> slots = new LinkedHashSet<>();
        for (SlotItem item : slotItemList) {
            if (item.getSlot() != null) slots.add(item.getSlot().getId());
        }
        if (product == null || slots.isEmpty()) return new OrmCollection<>();
        QueryBuilder<OrmProductWarehouseSlot, UUID> builder = queryBuilder();
        builder.where().eq("product", new SelectArg(product.getId())).and().in("slot", slots.toArray());
        return new OrmCollection<>(builder.orderBy("period", true).query());
    }

    /** Whether the product has a primary slot in the warehouse. */
    public boolean hasPrimarySlot(OrmWarehouse warehouse, OrmProduct product) throws SQLException {
        QueryBuilder<OrmProductWarehouseSlot, UUID> builder = queryBuilder();
        where(builder, warehouse, product).and().eq("primary_slot", true);
        return builder.countOf() > 0;
    }

    /** Whether the product is bound to the slot of the warehouse. */
    public boolean hasSlot(OrmWarehouse warehouse, OrmProduct product, OrmWarehouseSlot slot) throws SQLException {
        QueryBuilder<OrmProductWarehouseSlot, UUID> builder = queryBuilder();
        Where<OrmProductWarehouseSlot, UUID> where = where(builder, warehouse, product).and();
        if (slot != null) where.eq("slot", new SelectArg(slot.getId())); else where.isNull("slot");
        return builder.countOf() > 0;
    }

    private static Where<OrmProductWarehouseSlot, UUID> where(QueryBuilder<OrmProductWarehouseSlot, UUID> builder, OrmWarehouse warehouse, OrmProduct product) throws SQLException {
        Where<OrmProductWarehouseSlot, UUID> where = builder.where();
        if (product != null) where.eq("product", new SelectArg(product.getId())); else where.isNull("product");
        where.and();
        if (warehouse != null) where.eq("warehouse", new SelectArg(warehouse.getId())); else where.isNull("warehouse");
        return where;
    }

    /** Stores the bindings in one transaction; a new binding is dated now. */
    public List<OrmProductWarehouseSlot> bulkUpsert(List<OrmProductWarehouseSlot> items) throws SQLException {
        TransactionManager.callInTransaction(getConnectionSource(), () -> {
            for (OrmProductWarehouseSlot item : items) {
                if (item.getPeriod() == null) item.setPeriod(DateTime.now());
                createOrUpdate(item);
            }
            return null;
        });
        return items;
    }
}
