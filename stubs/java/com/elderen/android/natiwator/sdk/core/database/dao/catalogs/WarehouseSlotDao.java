// Stand-in for the maker's SDK: the DAO of OrmWarehouseSlot.
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class WarehouseSlotDao extends CatalogDao<OrmWarehouseSlot> {

    public WarehouseSlotDao(Class<OrmWarehouseSlot> dataClass) throws SQLException {
        super(dataClass);
    }

    public WarehouseSlotDao(ConnectionSource connectionSource, Class<OrmWarehouseSlot> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
