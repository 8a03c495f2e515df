// Stand-in for the maker's SDK: the catalog of employees (with their default organization, warehouse and prices).
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "employee", daoClass = EmployeeDao.class)
public class OrmEmployee extends OrmCatalog {

    @DatabaseField(columnName = "organization", foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;

    @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = "price_type", foreign = true, foreignAutoRefresh = true)
    private OrmPriceType priceType;

    @DatabaseField(columnName = "currency", foreign = true, foreignAutoRefresh = true)
    private OrmCurrency currency;

    public OrmOrganization getOrganization() {
        return organization;
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public OrmPriceType getPriceType() {
        return priceType;
    }

    public OrmCurrency getCurrency() {
        return currency;
    }
}
