// Stand-in for the maker's SDK: the register of product prices.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductPriceDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "product_price", daoClass = ProductPriceDao.class)
public class OrmProductPrice extends OrmModel {
}
