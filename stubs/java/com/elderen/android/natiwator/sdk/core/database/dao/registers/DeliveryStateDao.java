// Stand-in for the maker's SDK: the DAO of OrmDeliveryState.
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmDeliveryState;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class DeliveryStateDao extends ModelDao<OrmDeliveryState> {

    public DeliveryStateDao(Class<OrmDeliveryState> dataClass) throws SQLException {
        super(dataClass);
    }

    public DeliveryStateDao(ConnectionSource connectionSource, Class<OrmDeliveryState> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
