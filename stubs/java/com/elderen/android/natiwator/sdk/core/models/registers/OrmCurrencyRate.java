// Stand-in for the maker's SDK: the register of currency rates.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "currency_rate", daoClass = ModelDao.class)
public class OrmCurrencyRate extends OrmModel {
}
