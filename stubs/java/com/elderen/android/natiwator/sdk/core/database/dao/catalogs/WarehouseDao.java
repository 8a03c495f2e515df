// Stand-in for the maker's SDK: the DAO of OrmWarehouse.
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class WarehouseDao extends CatalogDao<OrmWarehouse> {

    public WarehouseDao(Class<OrmWarehouse> dataClass) throws SQLException {
        super(dataClass);
    }

    public WarehouseDao(ConnectionSource connectionSource, Class<OrmWarehouse> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The warehouses (elements) holding stock of the product, by name. */
    public QueryBuilder<OrmWarehouse, UUID> builderForProductInStock(OrmProduct product) throws SQLException {
        ModelDao<OrmProductInStock> inStockDao = ProjectHelper.instance().getDao(OrmProductInStock.class);
        QueryBuilder<OrmProductInStock, UUID> inStock = inStockDao.queryBuilder();
        inStock.selectColumns("warehouse");
        if (product == null) inStock.where().isNull("product");
        else inStock.where().eq("product", new SelectArg(product.getId()));
        inStock.groupBy("warehouse");
        inStock.having("total(in_stock) > 0");

        QueryBuilder<OrmWarehouse, UUID> builder = queryBuilder();
        builder.where().eq("deleted", false)
                .and().eq("element_type", OrmCatalog.ElementType.ELEMENT)
                .and().in("id", inStock);
        builder.orderBy("name", true);
        return builder;
    }

    /** Whether the warehouse keeps its goods in slots (it has slots that are not deleted). */
    public static boolean isAllowSlots(OrmWarehouse warehouse) {
        if (warehouse == null || warehouse.getId() == null) return false;
        try {
            ModelDao<OrmWarehouseSlot> slotDao = ProjectHelper.instance().getDao(OrmWarehouseSlot.class);
            return slotDao.queryBuilder().where().eq("deleted", false)
                    .and().eq("owner_type", OrmWarehouse.class.getSimpleName())
                    .and().eq("owner_id", new SelectArg(warehouse.getId())).countOf() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
