// Stand-in for the maker's SDK: the register of sale delivery states.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.DeliveryStateDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "delivery_state", daoClass = DeliveryStateDao.class)
public class OrmDeliveryState extends OrmModel {
}
