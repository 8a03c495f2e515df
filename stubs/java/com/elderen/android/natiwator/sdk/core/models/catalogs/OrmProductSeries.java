// Stand-in for the maker's SDK: the catalog of product series.
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "product_series", daoClass = CatalogDao.class)
public class OrmProductSeries extends OrmCatalog {
}
