// Stand-in for the maker's SDK: the register of product stock per warehouse.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "product_in_stock", daoClass = ProductInStockDao.class)
public class OrmProductInStock extends OrmModel {

    @DatabaseField(columnName = "product", foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;

    @DatabaseField(columnName = "feature", foreign = true, foreignAutoRefresh = true)
    private OrmProductFeature feature;

    @DatabaseField(columnName = "warehouse", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;

    @DatabaseField(columnName = "in_stock", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal inStock = OrmDecimal.ZERO;

    @DatabaseField(columnName = "in_reserve", persisterClass = OrmDecimalPersister.class)
    private OrmDecimal inReserve = OrmDecimal.ZERO;

    public OrmProduct getProduct() {
        return product;
    }

    public OrmProductFeature getFeature() {
        return feature;
    }

    public OrmDecimal getInStock() {
        return inStock;
    }
}
