// Stand-in for the maker's SDK: the catalog of partners (customers and suppliers).
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import org.joda.time.DateTime;

@DatabaseTable(tableName = "partner", daoClass = PartnerDao.class)
public class OrmPartner extends OrmCatalog {

    @DatabaseField(columnName = "gender")
    private String gender;

    @DatabaseField(columnName = "birthdate", dataType = DataType.DATE_TIME)
    private DateTime birthdate;

    public String getGender() {
        return gender;
    }

    public DateTime getBirthdate() {
        return birthdate;
    }
}
