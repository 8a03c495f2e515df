// Stand-in for the maker's SDK: the DAO of OrmProductWarehouseSlot.
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ProductWarehouseSlotDao extends ModelDao<OrmProductWarehouseSlot> {

    public ProductWarehouseSlotDao(Class<OrmProductWarehouseSlot> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductWarehouseSlotDao(ConnectionSource connectionSource, Class<OrmProductWarehouseSlot> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
