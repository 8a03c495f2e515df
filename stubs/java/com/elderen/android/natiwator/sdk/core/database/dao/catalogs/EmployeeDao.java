// Stand-in for the maker's SDK: the DAO of OrmEmployee, with the signed-in user's employee.
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class EmployeeDao extends CatalogDao<OrmEmployee> {

    public EmployeeDao(Class<OrmEmployee> dataClass) throws SQLException {
        super(dataClass);
    }

    public EmployeeDao(ConnectionSource connectionSource, Class<OrmEmployee> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The employee of the signed-in account (the employee's id is the account's), or null. */
    public OrmEmployee fetchEmployee() throws SQLException {
        return queryForId(ProjectHelper.instance().getAccount().getId());
    }
}
