// Stand-in for the maker's SDK: a stored constant of the account (default currency, stock reservation...).
package com.elderen.android.natiwator.sdk.core.models.other;

import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "constant", daoClass = ConstantDao.class)
public class OrmConstant extends OrmModel {

    @DatabaseField(columnName = "name")
    private String name;

    // A model's simple class name when the value is a model's id, else "Boolean", "String"...
    @DatabaseField(columnName = "value_type")
    private String valueType;

    @DatabaseField(columnName = "value")
    private String value;

    public String getName() {
        return name;
    }

    public String getValueType() {
        return valueType;
    }

    public String getValue() {
        return value;
    }
}
