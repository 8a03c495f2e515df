// Stand-in for the maker's SDK: the catalog of organizations.
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.OrganizationDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "organization", daoClass = OrganizationDao.class)
public class OrmOrganization extends OrmCatalog {

    @DatabaseField(columnName = "use_vat")
    private boolean useVat;

    @DatabaseField(columnName = "amount_include_vat")
    private boolean amountIncludeVat;

    public boolean isUseVat() {
        return useVat;
    }

    public boolean isAmountIncludeVat() {
        return amountIncludeVat;
    }
}
