// Stand-in for the maker's SDK: a product row of the selection screen, with its stock (read from SQL aliases).
package com.elderen.android.natiwator.sdk.core.models.other;

import com.elderen.android.natiwator.sdk.core.database.dao.other.ProductSelectionItemDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmCurrencyNumberPersister;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmDecimalPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "product", daoClass = ProductSelectionItemDao.class)
public class ProductSelectionItem extends OrmProduct {

    @DatabaseField(columnName = "in_stock", persisterClass = OrmDecimalPersister.class, readOnly = true)
    private OrmDecimal inStock = OrmDecimal.ZERO;

    @DatabaseField(columnName = "in_reserve", persisterClass = OrmDecimalPersister.class, readOnly = true)
    private OrmDecimal inReserve = OrmDecimal.ZERO;

    @DatabaseField(columnName = "price", persisterClass = OrmCurrencyNumberPersister.class, readOnly = true)
    private OrmCurrencyNumber price = OrmCurrencyNumber.ZERO;

    public OrmDecimal getInStock() {
        return inStock;
    }

    public OrmDecimal getInReserve() {
        return inReserve;
    }
}
