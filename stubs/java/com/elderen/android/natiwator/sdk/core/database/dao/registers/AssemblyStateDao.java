// Stand-in for the maker's SDK: the DAO of OrmAssemblyState.
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class AssemblyStateDao extends ModelDao<OrmAssemblyState> {

    public AssemblyStateDao(Class<OrmAssemblyState> dataClass) throws SQLException {
        super(dataClass);
    }

    public AssemblyStateDao(ConnectionSource connectionSource, Class<OrmAssemblyState> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
