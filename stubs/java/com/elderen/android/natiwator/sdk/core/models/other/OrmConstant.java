// Stand-in for the maker's SDK: a stored constant of the account (default currency, stock reservation...).
package com.elderen.android.natiwator.sdk.core.models.other;

import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "constant", daoClass = ConstantDao.class)
public class OrmConstant extends OrmModel {
}
