// Stand-in for the maker's SDK: the register of document assembly states.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "assembly_state", daoClass = AssemblyStateDao.class)
public class OrmAssemblyState extends OrmModel {
}
