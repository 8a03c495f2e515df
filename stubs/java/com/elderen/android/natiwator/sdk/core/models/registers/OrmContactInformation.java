// Stand-in for the maker's SDK: the register of contact information.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "contact_information", daoClass = ModelDao.class)
public class OrmContactInformation extends OrmModel {
}
