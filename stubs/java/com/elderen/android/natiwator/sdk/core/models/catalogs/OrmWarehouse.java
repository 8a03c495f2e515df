// Stand-in for the maker's SDK: the catalog of warehouses.
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "warehouse", daoClass = WarehouseDao.class)
public class OrmWarehouse extends OrmCatalog {

    @DatabaseField(columnName = "type")
    private OrmWarehouseType type;

    @DatabaseField(columnName = "retail_price_type", foreign = true, foreignAutoRefresh = true)
    private OrmPriceType retailPriceType;

    public OrmWarehouseType getType() {
        return type;
    }

    public OrmPriceType getRetailPriceType() {
        return retailPriceType;
    }

    public void setRetailPriceType(OrmPriceType retailPriceType) {
        Object old = this.retailPriceType;
        this.retailPriceType = retailPriceType;
        notifyFieldChanged("retail_price_type", old, retailPriceType, false);
    }
}
